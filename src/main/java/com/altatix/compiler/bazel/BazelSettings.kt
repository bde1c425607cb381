package com.altatix.compiler.bazel

/** The options of a project's .bazelrc and the files it imports, in Bazel's reading order. */
data class BazelSettings(val files: List<String>, val options: List<BazelOption>) {
    /** The names usable as `--config=name`. */
    val configs: List<String> get() = options.mapNotNull { it.config }.distinct()
}

/** One `command[:config] args…` line of [file] (relative to the project folder). */
data class BazelOption(val command: String, val config: String?, val args: List<String>, val file: String)
