package app.routes

import com.altatix.client.request.FormatRequest
import com.altatix.client.request.FormatterSettings
import com.altatix.client.response.FormatResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Formats code with the language's formatter when it is on the PATH (the ones LanguageService
 * names that take the settings: gofmt, rustfmt, black, clang-format, prettier); any other file
 * gets the built-in layout: indentation re-leveled to the settings, trailing spaces dropped.
 * Nothing is written: the editor saves the text through CodeService.
 */
class CodeFormatter(private val code: CodeService, private val settings: suspend () -> FormatterSettings) {
    suspend fun format(request: FormatRequest): FormatResponse {
        val original = request.text ?: code.readFile(request.path).text
        val current = settings()
        val command = commandFor(request.path, current)?.takeIf { ToolPaths.find(it.first()) != null }
        val formatted = if (command == null) reindent(original, current) else runInterruptible(Dispatchers.IO) { run(command, original) }
        val text = formatted.trimEnd('\n', '\r') + if (current.trailingNewline) "\n" else ""
        return FormatResponse(request.path, text, command?.first() ?: "built-in", text != original)
    }

    private fun commandFor(path: String, s: FormatterSettings): List<String>? = when (val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()) {
        "go" -> listOf("gofmt")
        "rs" -> listOf("rustfmt", "--emit", "stdout", "--config", "hard_tabs=${s.useTabs},tab_spaces=${s.indentSize},max_width=${s.lineWidth}")
        "py" -> listOf("black", "-q", "--line-length", "${s.lineWidth}", "-")
        "c", "h", "cc", "cpp", "cxx", "hpp" -> listOf(
            "clang-format", "--assume-filename=file.$extension",
            "--style={IndentWidth: ${s.indentSize}, UseTab: ${if (s.useTabs) "Always" else "Never"}, ColumnLimit: ${s.lineWidth}}",
        )
        "js", "jsx", "ts", "tsx" -> listOf("prettier", "--stdin-filepath", path, "--tab-width", "${s.indentSize}", "--print-width", "${s.lineWidth}") +
            if (s.useTabs) listOf("--use-tabs") else emptyList()
        else -> null
    }

    /** Pipes [text] through [command]; a refusal (a syntax error, mostly) is the formatter's message. */
    private fun run(command: List<String>, text: String): String {
        val process = ProcessBuilder(command).start()
        val errors = StringBuilder()
        val reader = Thread { errors.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
        process.outputStream.use { it.write(text.toByteArray()) }
        val output = process.inputStream.bufferedReader().readText()
        reader.join()
        if (process.waitFor() != 0) throw FormattingException(422, "${command.first()}: ${errors.toString().trim()}")
        return output
    }

    /**
     * Each line's leading whitespace becomes as many levels of the settings' indent as it had of
     * the file's own unit (the most common step from one line to a deeper next one); what is
     * left over, as in aligned continuations, stays as spaces.
     */
    private fun reindent(text: String, s: FormatterSettings): String {
        val lines = text.lines().map { it.trimEnd() }
        val widths = lines.map { line -> line.takeWhile { it == ' ' || it == '\t' }.let { lead -> lead.count { it == ' ' } to lead.count { it == '\t' } } }
        val spaceSteps = lines.indices.zipWithNext()
            .filter { (a, b) -> lines[a].isNotEmpty() && lines[b].isNotEmpty() }
            .map { (a, b) -> widths[b].first - widths[a].first }.filter { it > 0 }
        val unit = spaceSteps.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: s.indentSize
        return lines.mapIndexed { index, line ->
            val (spaces, tabs) = widths[index]
            val width = tabs * unit + spaces
            val indent = if (s.useTabs) "\t".repeat(width / unit) else " ".repeat(width / unit * s.indentSize)
            indent + " ".repeat(width % unit) + line.trimStart(' ', '\t')
        }.joinToString("\n")
    }
}
