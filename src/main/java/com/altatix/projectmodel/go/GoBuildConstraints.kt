package com.altatix.projectmodel.go

import java.nio.file.Files
import java.nio.file.Path

/** A file only some builds take, by its `//go:build` [expression] or its platform file name. */
data class GoConstraintHint(val file: String, val expression: String?, val customTags: List<String>)

/** Whether a file is in the build for a context, and why. */
data class GoConstraintResult(val included: Boolean, val expression: String?, val customTags: List<String>, val reason: String)

/** Go's build constraints: the `//go:build` line before the package clause, and `_GOOS`/`_GOARCH` file name endings. */
object GoBuildConstraints {
    private val unixOs = "aix android darwin dragonfly freebsd hurd illumos ios linux netbsd openbsd solaris".split(' ').toSet()
    private val knownOs = unixOs + "js nacl plan9 wasip1 windows zos".split(' ')
    private val knownArch = ("386 amd64 amd64p32 arm armbe arm64 arm64be loong64 mips mipsle mips64 mips64le mips64p32 " +
        "mips64p32le ppc ppc64 ppc64le riscv riscv64 s390 s390x sparc sparc64 wasm").split(' ').toSet()
    // The go command's own tags; any other name is one the user chooses with -tags.
    private val toolTags = setOf("cgo", "gc", "gccgo", "unix")
    private val goVersion = Regex("go1\\.\\d+")
    private val skippedDirs = setOf("vendor", "testdata", "node_modules")

    /** The project's .go files that carry a constraint, relative to [project]. */
    fun scanProject(project: Path): List<GoConstraintHint> = Files.walk(project).use { paths ->
        paths.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".go") }
            .filter { p -> project.relativize(p).none { it.toString().startsWith(".") || it.toString() in skippedDirs } }
            .toList()
    }.mapNotNull { file ->
        val expression = buildLine(runCatching { Files.readString(file) }.getOrDefault(""))
        if (expression == null && platformOf(file.fileName.toString()) == null) return@mapNotNull null
        GoConstraintHint(project.relativize(file).toString().replace('\\', '/'), expression, expression?.let(::customTagsOf).orEmpty())
    }.sortedBy { it.file }

    /** Whether [fileName] with content [text] is built for [context]. */
    fun evaluate(fileName: String, text: String, context: GoBuildContext): GoConstraintResult {
        val expression = buildLine(text)
        val custom = expression?.let(::customTagsOf).orEmpty()
        val platform = platformOf(fileName)?.joinToString("/")
        val target = "${context.goos}/${context.goarch}"
        return when {
            platform != null && !platform.split('/').all { satisfies(it, context) } ->
                GoConstraintResult(false, expression, custom, "The file name targets $platform, not $target.")
            expression != null && !Parser(expression) { satisfies(it, context) }.parse() ->
                GoConstraintResult(false, expression, custom, "//go:build $expression is false for $target with tags ${context.tags}.")
            else -> GoConstraintResult(true, expression, custom, if (expression == null && platform == null) "No constraint." else "Built for $target.")
        }
    }

    /** The expression of the `//go:build` line among the comments before the package clause. */
    private fun buildLine(text: String): String? {
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.startsWith("package ")) return null
            if (line.startsWith("//go:build ")) return line.removePrefix("//go:build ").trim()
        }
        return null
    }

    /** The GOOS and/or GOARCH a file name's ending names; the part before the first '_' never counts. */
    private fun platformOf(fileName: String): List<String>? {
        val parts = fileName.removeSuffix(".go").removeSuffix("_test").split('_').drop(1)
        val last = parts.lastOrNull() ?: return null
        val before = parts.getOrNull(parts.size - 2)
        return when {
            before != null && before in knownOs && last in knownArch -> listOf(before, last)
            last in knownOs || last in knownArch -> listOf(last)
            else -> null
        }
    }

    private fun satisfies(tag: String, context: GoBuildContext): Boolean = when {
        tag == context.goos || tag == context.goarch || tag == "gc" -> true
        tag == "unix" -> context.goos in unixOs
        tag == "cgo" -> context.cgoEnabled
        // As in the go command, android builds take linux files, illumos solaris ones, ios darwin ones.
        tag == "linux" -> context.goos == "android"
        tag == "solaris" -> context.goos == "illumos"
        tag == "darwin" -> context.goos == "ios"
        // The installed toolchain is taken to be new enough for any release tag.
        goVersion.matches(tag) -> true
        else -> tag in context.tags
    }

    private fun customTagsOf(expression: String): List<String> =
        Regex("[A-Za-z0-9_.]+").findAll(expression).map { it.value }
            .filter { it !in knownOs && it !in knownArch && it !in toolTags && !goVersion.matches(it) }
            .distinct().toList()

    /** Evaluates `||`, `&&`, `!` and parentheses over tags, in Go's precedence. */
    private class Parser(text: String, private val tag: (String) -> Boolean) {
        private val tokens = Regex("\\|\\||&&|!|\\(|\\)|[A-Za-z0-9_.]+").findAll(text).map { it.value }.toList()
        private var pos = 0

        fun parse(): Boolean = or()

        private fun or(): Boolean {
            var value = and()
            while (peek() == "||") { pos++; value = and() || value }
            return value
        }

        private fun and(): Boolean {
            var value = not()
            while (peek() == "&&") { pos++; value = not() && value }
            return value
        }

        private fun not(): Boolean = when (peek()) {
            "!" -> { pos++; !not() }
            "(" -> { pos++; or().also { if (peek() == ")") pos++ } }
            else -> tokens.getOrNull(pos++)?.let(tag) ?: false
        }

        private fun peek() = tokens.getOrNull(pos)
    }
}
