package app.routes

import com.altatix.compiler.bazel.BazelOption
import com.altatix.compiler.bazel.BazelSettings
import java.nio.file.Files
import java.nio.file.Path

/** Reads a workspace's .bazelrc and the files it imports (`%workspace%` is the workspace folder); missing ones are skipped. */
object BazelSettingsReader {
    private val word = Regex(""""[^"]*"|'[^']*'|\S+""")

    fun read(root: Path): BazelSettings {
        val files = mutableListOf<String>()
        val options = mutableListOf<BazelOption>()
        fun readFile(file: Path) {
            val name = root.relativize(file).toString()
            if (name in files || !Files.isRegularFile(file)) return
            files += name
            // A line ending in a backslash goes on in the next one.
            for (line in Files.readString(file).replace("\\\n", " ").lines()) {
                val words = word.findAll(line).map { it.value.trim('"', '\'') }.takeWhile { !it.startsWith("#") }.toList()
                val first = words.firstOrNull() ?: continue
                if (first == "import" || first == "try-import") {
                    words.getOrNull(1)?.let { readFile(root.resolve(it.replace("%workspace%", root.toString())).normalize()) }
                } else {
                    options += BazelOption(first.substringBefore(':'), first.substringAfter(':', "").ifEmpty { null }, words.drop(1), name)
                }
            }
        }
        readFile(root.resolve(".bazelrc"))
        return BazelSettings(files, options)
    }
}

/** Completes the arguments of a run that starts Bazel: the [FLAGS] argument stands for the flags the request asks for. */
object BazelLaunchArgs {
    const val FLAGS = "{bazel-flags}"

    fun needsResolve(args: List<String>): Boolean = FLAGS in args

    /** `--config` for each of [configs] the [args] lack, refused when the .bazelrc has no such config; then the compilation mode. */
    fun build(settings: BazelSettings, args: List<String>, configs: List<String>, mode: String?): List<String> {
        val unknown = configs - settings.configs.toSet()
        if (unknown.isNotEmpty()) throw HttpStatusException(400, "The .bazelrc has no config ${unknown.joinToString()}.")
        return configs.map { "--config=$it" }.filter { it !in args } + listOfNotNull(mode?.let { "--compilation_mode=" + (mapOf("debug" to "dbg", "release" to "opt")[it] ?: it) })
    }

    fun rewrite(args: List<String>, resolved: List<String>): List<String> = args.flatMap { if (it == FLAGS) resolved else listOf(it) }
}
