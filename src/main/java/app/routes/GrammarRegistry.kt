package app.routes

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterTypescript

/**
 * The tree-sitter grammars the code index parses with. Each ships inside its jar as a native
 * library; a grammar folder ([prepareFor]) holds copies laid out as `lib/<platform>-tree-sitter-<name>.<ext>`,
 * which are loaded instead of the jar's when present.
 */
object GrammarRegistry {
    private class Grammar(val name: String, val extensions: Set<String>, val bundled: () -> TSLanguage)

    private val grammars = listOf(
        Grammar("java", setOf("java")) { TreeSitterJava() },
        Grammar("kotlin", setOf("kt", "kts")) { TreeSitterKotlin() },
        Grammar("python", setOf("py")) { TreeSitterPython() },
        Grammar("javascript", setOf("js", "jsx", "mjs", "cjs")) { TreeSitterJavascript() },
        Grammar("typescript", setOf("ts", "tsx", "mts", "cts")) { TreeSitterTypescript() },
        Grammar("go", setOf("go")) { TreeSitterGo() },
    )

    /** Load the grammars from [dir] where it holds them (the tree-sitter runtime reads this property). */
    fun prepareFor(dir: Path) {
        System.setProperty("tree-sitter-lib", dir.toAbsolutePath().toString())
    }

    fun allNames(): List<String> = grammars.map { it.name }

    /** The grammar name for a file, by its extension; null for files no grammar parses. */
    fun nameForFile(path: String): String? {
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return grammars.firstOrNull { extension in it.extensions }?.name
    }

    /** A fresh language object for [name], or null for an unknown name. */
    fun language(name: String): TSLanguage? = grammars.firstOrNull { it.name == name }?.bundled?.invoke()

    /** The grammars among [names] that cannot be loaded and used, each with why. */
    fun unavailableFor(names: List<String>): Map<String, String> = names.mapNotNull { name ->
        val problem = try {
            val language = language(name) ?: throw IllegalArgumentException("no such grammar")
            check(parsesEmpty(language)) { "it does not parse" }
            null
        } catch (e: Throwable) {
            if (e is VirtualMachineError && e !is OutOfMemoryError && e !is StackOverflowError) throw e
            e.message ?: e.javaClass.simpleName
        }
        problem?.let { name to it }
    }.toMap()

    /**
     * Copies every grammar (and the tree-sitter runtime) into [folder], then loads each copy: the
     * ones that are missing there or do not load are answered, each with why.
     */
    fun unavailableIn(folder: Path): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        val runtime = libraryName("tree-sitter")
        copyResource(runtime, folder)?.let { result["tree-sitter"] = it }
        // The runtime must be loaded before any grammar is.
        TSParser().close()
        for (name in allNames()) {
            val library = libraryName("tree-sitter-$name")
            val problem = copyResource(library, folder) ?: try {
                val copy = folder.resolve(library)
                if (parsesEmpty(TSLanguage.load(copy.toString(), "tree_sitter_$name"))) null else "the copy does not parse"
            } catch (e: Throwable) {
                if (e is VirtualMachineError && e !is OutOfMemoryError && e !is StackOverflowError) throw e
                "the copy does not load: ${e.message ?: e.javaClass.simpleName}"
            }
            problem?.let { result[name] = it }
        }
        return result
    }

    private fun parsesEmpty(language: TSLanguage): Boolean = TSParser().use { parser ->
        parser.setLanguage(language) && !parser.parseString(null, "").rootNode.isNull
    }

    /** Null when [library] was copied into [folder]; otherwise why not. */
    private fun copyResource(library: String, folder: Path): String? {
        val stream = GrammarRegistry::class.java.classLoader.getResourceAsStream(library)
            ?: return "not built for this platform ($library)"
        val target = folder.resolve(library)
        return try {
            Files.createDirectories(target.parent)
            stream.use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
            null
        } catch (e: IOException) {
            "could not copy it to $target: ${e.javaClass.simpleName}"
        }
    }

    /** The jar's resource name of a native library on this platform, as the tree-sitter runtime names it. */
    private fun libraryName(base: String): String {
        val os = System.getProperty("os.name").lowercase()
        val arch = System.getProperty("os.arch").lowercase()
        val (system, extension) = when {
            os.contains("windows") -> "windows" to "dll"
            os.contains("mac") -> "macos" to "dylib"
            else -> "linux-gnu" to "so"
        }
        val cpu = if (arch.contains("aarch64") || arch.contains("arm64")) "aarch64" else "x86_64"
        return "lib/$cpu-$system-$base.$extension"
    }
}
