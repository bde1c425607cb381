package com.altatix.client.response

/**
 * A project's environment: its env files, the [variables] a run gets (from the chosen file), the
 * names a template file lists that the chosen file lacks ([missing]), its runtimes, and its levels
 * (`.env.<level>` files; [level] is the one `.env` now holds).
 */
data class EnvironmentResponse(
    val project: String,
    val dir: String,
    val file: String,
    val files: List<EnvironmentFile>,
    val variables: List<EnvironmentVariable>,
    val missing: List<String>,
    val runtimes: List<EnvironmentRuntime>,
    val levels: List<String>,
    val level: String?,
    val choice: EnvironmentChoice? = null,
)

/** An env file, relative to the open folder; a [template] (.env.example…) only names variables. */
data class EnvironmentFile(val path: String, val template: Boolean, val variables: List<EnvironmentVariable>)

data class EnvironmentVariable(val name: String, val value: String, val file: String, val line: Int)

/** A runtime the project uses: the version its [file] pins and the one installed here (null when none runs). */
data class EnvironmentRuntime(val kind: String, val file: String, val pinned: String?, val installed: String?)

/** The panel's last choice; [pin] is the pin file write it proposes, null when the file already says it. */
data class EnvironmentChoice(val kind: String, val value: String, val pin: EnvironmentPin? = null)

data class EnvironmentPin(val file: String, val proposed: String)
