/*
 * Computes how the gc compiler lays out the structs of one Go source text, using regexes and
 * bracket counting. analyze strips line comments, finds each struct body, and hands them all to a
 * Sizer. The Sizer sizes each field and places the fields twice: once in declared order and once
 * sorted by alignment and size; the size difference is reported as wasted bytes. The Sizer shares
 * the map of every struct body in the text, so a field whose type is a struct declared in the same
 * text is sized from that body.
 */
package com.altatix.projectmodel.go

/** A target's word size and the largest alignment it gives any type (4 on 32-bit targets). */
data class GoArch(val wordSize: Long, val maxAlign: Long)

/**
 * Serves both for unplaced fields from fieldsOf (offset and padding 0) and for placed ones from
 * layout; paddingBefore is the gap after the previous field's end.
 */
data class GoFieldLayout(val name: String, val type: String, val size: Long, val align: Long, val offset: Long, val paddingBefore: Long)

/** A struct as the gc compiler lays it out, and how small the best field order would make it. */
data class GoStructInfo(
    val name: String, val line: Int, val sizeBytes: Long, val alignBytes: Long, val optimalSizeBytes: Long, val wastedBytes: Long,
    val fields: List<GoFieldLayout>, val suggestedOrder: List<String>,
)

/**
 * Sizes, alignment and padding of one Go file's structs by the gc compiler's rules: a field starts
 * at a multiple of its alignment, the size rounds up to the largest one. Other packages' types
 * count as one word.
 */
object GoStructLayout {
    private val structStart = Regex("\\btype\\s+(\\w+)\\s+struct\\s*\\{")

    /**
     * Only the listed 32-bit names get 4/4; any other name, unknown ones included, gets 8/8.
     */
    fun archFor(goarch: String): GoArch = when (goarch) {
        "386", "arm", "mips", "mipsle", "wasm32" -> GoArch(4, 4)
        else -> GoArch(8, 8)
    }

    fun analyze(text: String, arch: GoArch): List<GoStructInfo> {
        val code = text.replace(Regex("//[^\\n]*"), "")
        // Each match ends at the '{', so range.last is the brace bodyAfter starts from; a struct
        // name declared twice keeps its last body.
        val bodies = structStart.findAll(code).associate { it.groupValues[1] to (it to bodyAfter(code, it.range.last)) }
        val sizer = Sizer(arch, bodies.mapValues { it.value.second })
        return bodies.map { (name, entry) ->
            val (match, body) = entry
            val fields = sizer.fieldsOf(body)
            val laid = sizer.layout(fields)
            // Example on 64-bit with fields bool, int64, bool: declared order places them at 0, 8,
            // 16, giving size 24. Sorted as int64, bool, bool they sit at 0, 8, 9, and the size
            // rounds to 16, so 8 bytes are wasted.
            val best = sizer.layout(fields.sortedWith(compareByDescending<GoFieldLayout> { it.align }.thenByDescending { it.size }))
            // The line is counted in the comment-stripped text, which keeps every newline, so it
            // matches the source line.
            GoStructInfo(
                name = name,
                line = code.substring(0, match.range.first).count { it == '\n' } + 1,
                sizeBytes = laid.size,
                alignBytes = laid.align,
                optimalSizeBytes = best.size,
                wastedBytes = laid.size - best.size,
                fields = laid.fields,
                suggestedOrder = best.fields.map { it.name },
            )
        }
    }

    /** The text between the '{' at [open] and its matching '}'. */
    private fun bodyAfter(code: String, open: Int): String {
        // The '{' at open raises depth to 1, and the '}' that brings it back to 0 is the match;
        // with no match the rest of the text is taken.
        var depth = 0
        for (i in open until code.length) {
            if (code[i] == '{') depth++
            if (code[i] == '}' && --depth == 0) return code.substring(open + 1, i)
        }
        return code.substring(open + 1)
    }

    private class Layout(val size: Long, val align: Long, val fields: List<GoFieldLayout>)

    private class Sizer(val arch: GoArch, val structs: Map<String, String>) {
        private val word = arch.wordSize
        private val basic = mapOf(
            "bool" to 1L, "int8" to 1L, "uint8" to 1L, "byte" to 1L, "int16" to 2L, "uint16" to 2L,
            "int32" to 4L, "uint32" to 4L, "rune" to 4L, "float32" to 4L, "int64" to 8L, "uint64" to 8L,
            "float64" to 8L, "int" to word, "uint" to word, "uintptr" to word,
        )
        /**
         * Names of structs being sized right now, so a struct that contains itself falls back to
         * one word instead of recursing forever.
         */
        private val seen = mutableSetOf<String>()

        /** A body's fields, unplaced: declarations end at newlines and ';' outside brackets; tags are dropped. */
        fun fieldsOf(body: String): List<GoFieldLayout> {
            val decls = mutableListOf(StringBuilder())
            var depth = 0
            // Tags and quoted strings are removed first, so braces or ';' inside them do not
            // change depth or split declarations.
            for (c in body.replace(Regex("`[^`]*`|\"[^\"]*\""), "")) {
                if (c in "{([") depth++
                if (c in "})]") depth--
                if ((c == '\n' || c == ';') && depth == 0) decls += StringBuilder() else decls.last().append(c)
            }
            return decls.map { it.trim().toString() }.filter { it.isNotEmpty() }.flatMap { decl ->
                val named = Regex("^(\\w+(?:\\s*,\\s*\\w+)*)\\s+(\\S.*)$", RegexOption.DOT_MATCHES_ALL).find(decl)
                // An embedded field is named after its type, without the package or '*'.
                val names = named?.groupValues?.get(1)?.split(',') ?: listOf(decl.trimStart('*').substringAfterLast('.'))
                val type = named?.groupValues?.get(2)?.trim() ?: decl
                val (size, align) = sizeOf(type)
                names.map { GoFieldLayout(it.trim(), type, size, align, 0, 0) }
            }
        }

        fun layout(fields: List<GoFieldLayout>): Layout {
            var offset = 0L
            var align = 1L
            val laid = fields.map { f ->
                val start = roundUp(offset, f.align)
                align = maxOf(align, f.align)
                // Example: offset 1 with a field aligned to 8 gives start 8, so paddingBefore is 7
                // and the next offset is 8 plus the field's size.
                f.copy(offset = start, paddingBefore = start - offset).also { offset = start + f.size }
            }
            // An empty field list gives size 0 and alignment 1.
            return Layout(roundUp(offset, align), align, laid)
        }

        fun sizeOf(raw: String): Pair<Long, Long> {
            val type = raw.trim()
            return when {
                type.startsWith("*") || type.startsWith("map[") || type.startsWith("chan") || type.startsWith("<-chan") ||
                    type.startsWith("func") || type == "unsafe.Pointer" -> word to word
                type.startsWith("[]") -> 3 * word to word
                type == "string" -> 2 * word to word
                type == "any" || type == "error" || type.startsWith("interface") -> 2 * word to word
                type == "complex64" -> 8L to 4L
                // On 32-bit targets maxAlign is 4, so complex128 aligns to 4 there.
                type == "complex128" -> 16L to minOf(8L, arch.maxAlign)
                type.startsWith("[") -> {
                    // A length that is not a number literal, such as a constant's name, counts as
                    // 1; for example, [4]int32 is 16 bytes aligned to 4.
                    val count = type.substring(1, type.indexOf(']')).trim().toLongOrNull() ?: 1L
                    val (size, align) = sizeOf(type.substring(type.indexOf(']') + 1))
                    count * size to align
                }
                type.startsWith("struct") -> layout(fieldsOf(type.substringAfter('{').substringBeforeLast('}'))).let { it.size to it.align }
                // Basic types align to their size capped by maxAlign, so int64 aligns to 4 on
                // 32-bit targets.
                type in basic -> basic.getValue(type).let { it to minOf(it, arch.maxAlign) }
                type in structs && seen.add(type) -> layout(fieldsOf(structs.getValue(type))).also { seen.remove(type) }.let { it.size to it.align }
                else -> word to word
            }
        }

        /**
         * Example: roundUp(5, 8) is (5 + 7) / 8 * 8, which is 8.
         */
        private fun roundUp(value: Long, align: Long) = (value + align - 1) / align * align
    }
}
