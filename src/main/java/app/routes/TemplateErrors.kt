package app.routes

/** One gcc/clang diagnostic; [severity] is blank for gcc's instantiation context ("required from …"). */
class CompilerDiagnostic(val path: String, val line: Int, val column: Int, val severity: String, val message: String) {
    /** The source line the compiler printed under it, if any. */
    var code: String? = null
}

/**
 * Reads compiler output line by line. It keeps the last diagnostic, because the source line the
 * compiler prints belongs to the diagnostic above it.
 */
class TemplateErrorParser {
    private val located = Regex("""^(\S.*?):(\d+):(?:(\d+):)? (?:(fatal error|error|warning|note): )?(.*)$""")
    private val context = Regex("""^(\S.*?): (In .*):$""")
    private val gccSource = Regex("""^\s*\d+\s\|(.*)$""")
    private val notSource = Regex("""^(?:\s*[\^~ ]*|\s*\|.*|In file included from .*|\s+from .*|\d+ errors? generated\.)$""")
    private var last: CompilerDiagnostic? = null

    fun parseLine(line: String): Sequence<CompilerDiagnostic> {
        val previous = last
        last = null
        located.matchEntire(line)?.let { m ->
            val message = m.groupValues[5].trim()
            // Without a severity only gcc's instantiation chain counts; anything else is source text.
            if (m.groupValues[4].isNotEmpty() || message.startsWith("required ")) {
                return sequenceOf(CompilerDiagnostic(m.groupValues[1], m.groupValues[2].toInt(), m.groupValues[3].toIntOrNull() ?: 0, m.groupValues[4], message).also { last = it })
            }
        }
        context.matchEntire(line)?.let { m ->
            return if (m.groupValues[2].startsWith("In instantiation of")) sequenceOf(CompilerDiagnostic(m.groupValues[1], 0, 0, "", m.groupValues[2])) else emptySequence()
        }
        if (previous != null) {
            previous.code = gccSource.matchEntire(line)?.groupValues?.get(1)?.trim() ?: line.trim().takeUnless { notSource.matches(line) }
        }
        return emptySequence()
    }
}

/**
 * Turns a long template error into its core: the error's message at the user's own line (the
 * outermost instantiation outside library headers), the reason a candidate failed, and the notes;
 * the library's instantiation frames are only counted.
 */
object TemplateErrorDistiller {
    class Note(val path: String, val line: Int, val column: Int, val message: String, val library: Boolean)

    class Summary(
        val path: String,
        val line: Int,
        val column: Int,
        val message: String,
        val code: String?,
        val reason: String?,
        val hiddenLibraryFrames: Int,
        val notes: List<Note>,
    )

    fun distill(diagnostics: List<CompilerDiagnostic>): List<Summary> {
        val groups = mutableListOf<Pair<CompilerDiagnostic, MutableList<CompilerDiagnostic>>>()
        // gcc names the instantiation chain before its error, clang after it as notes.
        var pending = mutableListOf<CompilerDiagnostic>()
        var current: MutableList<CompilerDiagnostic>? = null
        for (diagnostic in diagnostics) {
            when {
                diagnostic.severity.isEmpty() -> pending += diagnostic
                diagnostic.severity.endsWith("error") -> {
                    current = pending
                    groups += diagnostic to pending
                    pending = mutableListOf()
                }
                diagnostic.severity == "note" -> current?.add(diagnostic)
                // A warning and its notes are no template error.
                else -> current = null
            }
        }
        return groups.map { (error, related) -> summarize(error, related) }
    }

    private fun summarize(error: CompilerDiagnostic, related: List<CompilerDiagnostic>): Summary {
        val frames = related.filter(::isFrame)
        val at = if (!isLibrary(error.path)) error else frames.lastOrNull { !isLibrary(it.path) && it.line > 0 } ?: error
        val reason = related.firstOrNull { note ->
            !isFrame(note) && !note.message.startsWith("candidate:") && !note.message.startsWith("candidate function") && !note.message.endsWith(":")
        }?.message?.removePrefix("candidate template ignored: ")
        val notes = related.filter { it !== at && !(isFrame(it) && isLibrary(it.path)) }
            .map { Note(it.path, it.line, it.column, it.message, isLibrary(it.path)) }
        return Summary(at.path, at.line, at.column, error.message, at.code, reason, frames.count { isLibrary(it.path) }, notes)
    }

    private fun isFrame(d: CompilerDiagnostic): Boolean = d.severity.isEmpty() ||
        (d.severity == "note" && (d.message.startsWith("in instantiation of") || d.message.endsWith("requested here") || d.message.startsWith("required from")))

    /** Headers of the system and the standard library, where the user's code is not. */
    private fun isLibrary(path: String): Boolean =
        path.startsWith("/usr/") || path.startsWith("/opt/") || "/include/c++/" in path || "/c++/v1/" in path
}
