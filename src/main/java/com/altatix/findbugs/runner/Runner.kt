package com.altatix.findbugs.runner

/** A runner the agent writes from the code: the command that starts the program. */
data class RunnerDraft(
    val name: String,
    val command: String,
    val cwd: String = ".",
    val url: String? = null,
)

/** A saved runner as the app shows it. */
data class AppRunner(
    val id: String,
    val name: String,
    val command: String,
    val state: String,
    val url: String? = null,
)
