/*
 * Opens the sample project with four extra files holding type hierarchies in Kotlin, Java, Python
 * and TypeScript, then checks navigation, completion, type lists and class diagrams. openSample
 * installs the routes, writes both sets of files and posts the folder. at builds the file, line
 * and character body that the position routes take, and texts pulls one string field from each
 * element of an array answer. Symbols are matched by keys of the form path#Type.member.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Navigation, completion, type lists and class diagrams on the sample folder with some type hierarchies added. */
class NavigationRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    /**
     * Card, Summary and Panel extend Billing, Report and View, which are found in the sample
     * files, so those supertypes resolve across files.
     */
    private val shapes = mapOf(
        "src/Shapes.kt" to "interface Shape {\n    fun area(): Int\n}\n\nopen class Square : Shape {\n    override fun area(): Int = side()\n    fun side() = 2\n}\n\nclass Cube : Square()\n",
        "java/Card.java" to "class Card extends Billing implements Payable {}\ninterface Payable {}\n",
        "py/more.py" to "class Summary(Report):\n    pass\n",
        "web/panel.ts" to "class Panel extends View implements Part {}\ninterface Part {}\n",
    )

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): JsonNode = client.post(path) { setBody(Json.write(body)) }.json()

    private fun at(file: String, line: Int, character: Int) = mapOf("file" to file, "line" to line, "character" to character)

    private fun JsonNode.texts(field: String): List<String> = toList().map { it[field].asString() }

    private suspend fun ApplicationTestBuilder.openSample() {
        installRoutes(appServer(dataDir))
        SampleProject.writeTo(folder)
        shapes.forEach { (path, text) -> Files.createDirectories(folder.resolve(path).parent); Files.writeString(folder.resolve(path), text) }
        // Opening answers once the folder is indexed.
        post("/api/open", mapOf("path" to folder.toString()))
    }

    @Test
    fun `definition, usages, hierarchy and completion at a position answer the right symbols`() = testApplication {
        openSample()
        assertEquals(listOf("src/Main.kt#greet"), post("/api/navigation/definition", at("src/Main.kt", 5, 6)).texts("compositionKey"))
        assertEquals(listOf(5), post("/api/navigation/usages", at("src/Main.kt", 9, 5)).toList().map { it["startLine"].asInt() })
        // Square sits between Shape and Cube, so its hierarchy has exactly one supertype and one
        // subtype.
        val hierarchy = post("/api/navigation/hierarchy", at("src/Shapes.kt", 5, 12))
        assertEquals(listOf("Shape"), hierarchy["supertypes"].texts("name"))
        assertEquals(listOf("Cube"), hierarchy["subtypes"].texts("name"))
        // From Shape.area, implementation finds the override in Square. Cube inherits that
        // override without declaring its own, so it is not listed.
        assertEquals(listOf("src/Shapes.kt#Square.area"), post("/api/navigation/implementation", at("src/Shapes.kt", 2, 9)).texts("compositionKey"))
        // super goes the other way, from the override in Square back to the interface member.
        assertEquals(listOf("src/Shapes.kt#Shape.area"), post("/api/navigation/super", at("src/Shapes.kt", 6, 18)).texts("compositionKey"))
        assertEquals(listOf("save"), post("/api/completion", at("src/Main.kt", 6, 12))["items"].texts("label"))
    }

    @Test
    fun `type lists and the class diagram show classes with their members and inheritance`() = testApplication {
        openSample()
        val kotlin = client.get("/api/highlight/types/workspace").json().toList().first { it["name"].asString() == "kotlin" }
        // The list joins Store from the sample files with the three types in Shapes.kt, expected
        // in this order.
        assertEquals(listOf("Cube", "Shape", "Square", "Store"), kotlin["types"].toList().map { it.asString() })
        assertEquals(0, client.get("/api/highlight/types/libraries").json().size())
        val diagram = client.get("/api/classes/diagram?path=src").json()["classes"].toList().associateBy { it["name"].asString() }
        // Only Square's own members are listed, area and side, with nothing inherited from Shape.
        assertEquals(listOf("area", "side"), diagram.getValue("Square")["members"].texts("name"))
        // Supertypes are given as path#Type keys.
        assertEquals(listOf("src/Shapes.kt#Square"), diagram.getValue("Cube")["supertypes"].toList().map { it.asString() })
        // A focus naming no known class answers 404.
        assertEquals(404, client.get("/api/classes/diagram?focus=Nope").status.value)
    }

    @Test
    fun `each grammar records what a type extends or implements`() = testApplication {
        openSample()
        val all = client.get("/api/classes/diagram").json()["classes"].toList().associate { it["name"].asString() to it["supertypes"].toList().map { id -> id.asString() } }
        // Java lists the extends before the implements. A type declared in the same file resolves
        // to that file, and one from another file resolves to its own.
        assertEquals(listOf("java/Billing.java#Billing", "java/Card.java#Payable"), all["Card"])
        // A Python base class in parentheses counts as a supertype.
        assertEquals(listOf("py/report.py#Report"), all["Summary"])
        assertEquals(listOf("web/view.ts#View", "web/panel.ts#Part"), all["Panel"])
    }
}
