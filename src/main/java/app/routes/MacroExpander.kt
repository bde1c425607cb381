package app.routes

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path

/**
 * Expands the macros of one line by running the preprocessor (`cc -E`, or the compiler the file's
 * entry in the build folder's compile_commands.json names) on the file's text with that entry's
 * flags, then picking the asked line out of the output by its line markers.
 */
object MacroExpander {
    class Expansion(val original: String, val expanded: String, val compiler: String?, val error: String?)

    private class Entry(val directory: Path, val arguments: List<String>)

    private val marker = Regex("""^#\s*(?:line\s+)?(\d+)\s+"(.*)".*$""")

    // Flags that name outputs or the input; the preprocessor run reads stdin and writes stdout.
    private val droppedWithValue = setOf("-o", "-MF", "-MT", "-MQ", "-x")
    private val dropped = setOf("-c", "-MD", "-MMD", "-MP", "-E")

    fun expand(probe: Path, file: Path, text: String, line: Int, buildDir: Path?): Expansion {
        val lines = text.lines()
        val original = lines.getOrNull(line - 1)
            ?: return Expansion("", "", null, "Line $line is outside the file (${lines.size} lines).")
        val entry = buildDir?.let { entryFor(it, file) }
        val compiler = entry?.arguments?.firstOrNull() ?: "cc"
        val extension = file.fileName.toString().substringAfterLast('.', "")
        val language = if (extension == "c" || (extension == "h" && !compiler.endsWith("++"))) "c" else "c++"
        val command = listOf(compiler) + entry?.let { flagsOf(it, file) }.orEmpty() +
            listOf("-E", "-iquote", file.parent.toString(), "-x", language, "-")
        val run = runTool(entry?.directory ?: probe, command, 60, input = text)
        if (run.exitCode != 0) return Expansion(original, "", compiler, run.errors.trim().ifEmpty { "$compiler exited with ${run.exitCode}." })
        return Expansion(original, linesAt(run.output, line).joinToString("\n").trim(), compiler, null)
    }

    /** The output lines the preprocessor marks as coming from [line] of its input. */
    private fun linesAt(output: String, line: Int): List<String> {
        var source = ""
        var at = 0
        val found = mutableListOf<String>()
        for (text in output.lines()) {
            val m = marker.matchEntire(text)
            if (m != null) {
                at = m.groupValues[1].toInt()
                source = m.groupValues[2]
                continue
            }
            if (source == "<stdin>" && at == line && text.isNotBlank()) found += text
            at++
        }
        return found
    }

    private fun entryFor(buildDir: Path, file: Path): Entry? {
        val database = buildDir.resolve("compile_commands.json")
        if (!Files.isRegularFile(database)) return null
        val target = file.toAbsolutePath().normalize()
        return Json.mapper.readTree(Files.readAllBytes(database)).firstNotNullOfOrNull { node ->
            val directory = Path.of(node["directory"]?.asString() ?: buildDir.toString())
            val source = node["file"]?.asString() ?: return@firstNotNullOfOrNull null
            if (directory.resolve(source).normalize() != target) return@firstNotNullOfOrNull null
            val arguments: List<String> = node["arguments"]?.toList()?.map { it.asString() } ?: splitCommand(node["command"]?.asString().orEmpty())
            Entry(directory, arguments).takeIf { arguments.isNotEmpty() }
        }
    }

    private fun flagsOf(entry: Entry, file: Path): List<String> {
        val target = file.toAbsolutePath().normalize()
        val flags = mutableListOf<String>()
        var skipNext = false
        for (argument in entry.arguments.drop(1)) {
            when {
                skipNext -> skipNext = false
                argument in droppedWithValue -> skipNext = true
                argument in dropped -> {}
                !argument.startsWith("-") && entry.directory.resolve(argument).normalize() == target -> {}
                else -> flags += argument
            }
        }
        return flags
    }

    /** Splits a shell command line as compile_commands.json writes it: spaces, quotes, backslashes. */
    private fun splitCommand(command: String): List<String> =
        shellWord.findAll(command).map { word -> shellPart.replace(word.value) { it.groupValues[1] + it.groupValues[2].replace(escaped, "$1") + it.groupValues[3] } }.toList()

    private val shellWord = Regex("""(?:[^\s"'\\]|\\.|"(?:\\.|[^"\\])*"|'[^']*')+""")
    private val shellPart = Regex("""\\(.)|"((?:\\.|[^"\\])*)"|'([^']*)'""")
    private val escaped = Regex("""\\(.)""")
}
