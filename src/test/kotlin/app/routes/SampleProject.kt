/*
 * Holds a small source tree in Kotlin, Java, Python, JavaScript, TypeScript and Go, plus a README,
 * keyed by path relative to the folder. Each file has calls between its own functions or across
 * files. In Kotlin, for example, main calls greet and Store.save, and Store.save calls a private
 * check. writeTo writes each entry under a folder and returns that same folder, so callers can
 * write and open it in one expression.
 */
package app.routes

import java.nio.file.Files
import java.nio.file.Path

/** A small folder of sources in every language the index reads, calling each other across files. */
object SampleProject {
    /**
     * `${'$'}` keeps the raw string from interpolating, so Main.kt holds a literal `$name`.
     */
    val files = mapOf(
        "src/Main.kt" to """
            package demo

            fun main() {
                val store = Store()
                greet("world")
                store.save("x")
            }

            fun greet(name: String) {
                println("Hello, ${'$'}name and welcome")
            }
        """.trimIndent(),
        "src/Store.kt" to """
            package demo

            class Store {
                fun save(value: String) {
                    check(value)
                }

                private fun check(value: String) = value.isNotEmpty()
            }
        """.trimIndent(),
        "java/Billing.java" to """
            class Billing {
                int total() { return Tax.rate() + fee(); }
                int fee() { return 1; }
            }
            class Tax {
                static int rate() { return 2; }
            }
        """.trimIndent(),
        "py/report.py" to """
            class Report:
                def render(self):
                    return self.header()

                def header(self):
                    return "report"

            def build_report():
                return Report().render()
        """.trimIndent(),
        "web/app.js" to """
            function start() { return load(); }
            const load = () => 42;
        """.trimIndent(),
        "web/view.ts" to """
            class View { draw(): number { return this.size(); } size(): number { return 1; } }
        """.trimIndent(),
        "go/server.go" to """
            package server

            type Server struct{}

            func (s *Server) Serve() { s.handle() }
            func (s *Server) handle() {}
            func Run() { (&Server{}).Serve() }
        """.trimIndent(),
        "README.md" to "# Demo\nThe store saves values.\n",
    )

    /**
     * Writes the entries in the map's insertion order and overwrites any files already there.
     */
    fun writeTo(folder: Path): Path {
        for ((path, text) in files) {
            val file = folder.resolve(path)
            // Creates parent folders such as src or web/; for README.md the parent is the folder
            // itself, which already exists.
            Files.createDirectories(file.parent)
            // trimIndent drops the final newline, so one is added back at the end of each file.
            Files.writeString(file, text + "\n")
        }
        return folder
    }
}
