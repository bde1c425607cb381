package app.routes

import com.altatix.compiler.bazel.BazelOption
import com.altatix.compiler.bazel.BazelSettings
import java.nio.file.Files
import java.nio.file.Path

/** Reads a workspace's .bazelrc and the files it imports (`%workspace%` is the workspace folder). */
object BazelSettingsReader {
    private val token = Regex(""""[^"]*"|'[^']*'|\S+""")

    fun read(root: Path): BazelSettings {
        val files = mutableListOf<String>()
        val options = mutableListOf<BazelOption>()
        fun readFile(file: Path, required: Boolean) {
            val name = root.relativize(file).toString()
            if (name in files) return
            if (!Files.isRegularFile(file)) {
                if (required) throw HttpStatusException(409, "The .bazelrc imports $name, which is not there.")
                return
            }
            files += name
            // A line ending in a backslash goes on in the next one.
            for (line in Files.readString(file).replace("\\\n", " ").lines()) {
                val words = token.findAll(line).map { it.value.trim('"', '\'') }.takeWhile { !it.startsWith("#") }.toList()
                val first = words.firstOrNull() ?: continue
                if (first == "import" || first == "try-import") {
                    val target = words.getOrNull(1)?.replace("%workspace%", root.toString()) ?: continue
                    readFile(root.resolve(target).normalize(), first == "import")
                } else {
                    options += BazelOption(first.substringBefore(':'), first.substringAfter(':', "").ifEmpty { null }, words.drop(1), name)
                }
            }
        }
        readFile(root.resolve(".bazelrc"), false)
        return BazelSettings(files, options)
    }
}

/**
 * Completes the arguments of a run that starts Bazel: the [FLAGS] argument stands for the flags
 * built from the request's configs and compilation mode.
 */
object BazelLaunchArgs {
    const val FLAGS = "{bazel-flags}"

    private val modes = mapOf("debug" to "dbg", "release" to "opt")

    fun needsResolve(args: List<String>): Boolean = FLAGS in args

    /** `--config` for each of [configs], refused when the .bazelrc gives it nothing for the command in [args]. */
    fun build(settings: BazelSettings, args: List<String>, configs: List<String>, mode: String?): List<String> {
        val command = args.firstOrNull { !it.startsWith("-") && it != FLAGS }
        // Bazel's commands take the options of the ones they inherit from.
        val applies = setOfNotNull(command, "common", "always", "build") + if (command == "coverage") setOf("test") else emptySet()
        val known = settings.options.filter { it.command in applies }.mapNotNull { it.config }.toSet()
        val unknown = configs.filter { it !in known }
        if (unknown.isNotEmpty()) throw HttpStatusException(400, "The .bazelrc has no config ${unknown.joinToString()} for ${command ?: "this command"}.")
        return configs.map { "--config=$it" } + listOfNotNull(mode?.let { "--compilation_mode=${modes[it] ?: it}" })
    }

    fun rewrite(args: List<String>, resolved: List<String>): List<String> = args.flatMap { if (it == FLAGS) resolved else listOf(it) }
}
