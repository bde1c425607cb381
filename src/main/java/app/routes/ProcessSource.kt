/*
 * Lists the live descendants of one process handle, by default the current JVM's. Each entry holds
 * what the platform reports about that process; details the OS withholds stay null, and missing
 * arguments become an empty list.
 */
package app.routes

import kotlin.jvm.optionals.getOrNull

/** The processes this server started (and theirs), as the processes screen lists them. */
class ProcessSource(private val root: ProcessHandle) {
    data class ProcessEntry(
        val pid: Long,
        val parentPid: Long?,
        val command: String?,
        val arguments: List<String>,
        val startedAt: Long?,
        val cpuMillis: Long?,
    )

    data class ProcessReport(val pid: Long, val processes: List<ProcessEntry>)

    /**
     * descendants() reaches children and their children. Processes that exit before the isAlive
     * filter are dropped, and the root itself appears only as its pid.
     */
    fun report(): ProcessReport = ProcessReport(
        root.pid(),
        root.descendants()
            .filter(ProcessHandle::isAlive)
            .map { handle ->
                val info = handle.info()
                ProcessEntry(
                    pid = handle.pid(),
                    parentPid = handle.parent().getOrNull()?.pid(),
                    command = info.command().getOrNull(),
                    arguments = info.arguments().getOrNull()?.toList().orEmpty(),
                    startedAt = info.startInstant().getOrNull()?.toEpochMilli(),
                    cpuMillis = info.totalCpuDuration().getOrNull()?.toMillis(),
                )
            }
            .toList(),
    )

    companion object {
        fun create(): ProcessSource = ProcessSource(ProcessHandle.current())
    }
}
