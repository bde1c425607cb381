package com.altatix.agentreplay.move

/** A process as the user saw it: a pid is reused, so its start time (epoch ms) tells two apart. */
data class ProcessIdentity(val pid: Long, val startedAt: Long?)

/** One launch flag that the session keeps here, as typed ([line]) and as arguments. */
data class CarriedFlag(val line: String, val args: List<String>)

/**
 * The flags a terminal agent was launched with: [carried] ones are given to the session here,
 * [notCarried] ones are dropped. [mode] is the permission mode.
 */
data class LaunchFlags(
    val carried: List<CarriedFlag>,
    val notCarried: List<String>,
    val model: String?,
    val effort: String?,
    val mode: String?,
    val fullAccess: Boolean,
) {
    val args: List<String> get() = carried.flatMap { it.args }

    /** The carried flags as one line, or a word saying there are none. */
    val readable: String get() = carried.joinToString(" ") { it.line }.ifEmpty { "no flags" }

    /** Changes whenever anything the preview showed changes, so a move can check it still holds. */
    fun fingerprint(fullAccess: Boolean, endsAtOnce: Boolean): String =
        Integer.toHexString(listOf(args, notCarried, model, effort, mode, fullAccess, endsAtOnce).hashCode())

    companion object {
        val NONE = LaunchFlags(emptyList(), emptyList(), null, null, null, false)
    }
}

/** The terminal's process of a session, how it was launched, and the commands it runs in the background. */
data class MovePreview(val process: ProcessIdentity, val flags: LaunchFlags, val endsAtOnce: Boolean, val background: List<String>)

/**
 * How a move went. Not [moved] when the process still runs and the move was not forced (or the
 * process is not the one the user saw); [killed] when the move ended it.
 */
data class MoveResult(
    val moved: Boolean,
    val process: ProcessIdentity,
    val flags: LaunchFlags,
    val tty: String?,
    val killed: Boolean,
    val forced: Boolean,
    val background: List<String>,
    val backgroundAlive: Boolean,
)
