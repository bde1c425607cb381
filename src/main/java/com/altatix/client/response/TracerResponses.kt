package com.altatix.client.response

/** A process the tracer can attach to; [kind] is what its command says it runs (python, java, node, native). */
data class TracerProcess(
    val pid: Long,
    val parentPid: Long?,
    val startedAt: Long?,
    val name: String,
    val command: String,
    val kind: String,
    val cpuMillis: Long?,
)

data class TracerProcessesResponse(val processes: List<TracerProcess>)

/** A function's share of the samples: [self] with it innermost, [total] with it anywhere on the stack. */
data class TraceFunction(val name: String, val file: String?, val self: Int, val total: Int)

/** The environment a launched process needs so that its sampler reports to the session. */
data class TraceLaunch(val env: Map<String, String>?)

data class TraceSessionResponse(
    val id: String,
    val adapter: String,
    /** waiting (launch, no process yet), running, ended (the process exited) or detached. */
    val state: String,
    val pid: Long?,
    val startedAt: Long?,
    val intervalMs: Long,
    val samples: Int,
    val note: String?,
    val reason: String?,
    val functions: List<TraceFunction>,
    val launch: TraceLaunch?,
)

data class RecordingResponse(
    val id: String,
    val name: String,
    /** recording, then stopped. */
    val state: String,
    val startedAt: Long,
    val endedAt: Long?,
    val producers: List<String>,
    val events: Int,
    val bytes: Long,
    /** Per producer, the source files its events name, in the order first seen. */
    val files: Map<String, List<String>>,
)

data class RecordingsState(val recordings: List<RecordingResponse>)

/** A source file one of a recording's producers sampled; [text] only when asked for. */
data class RecordingSourceResponse(val connection: String, val index: Int, val path: String, val text: String?)

data class ProfileTool(val name: String, val available: Boolean, val detail: String)

data class ProfileResponse(
    val id: String,
    val name: String,
    val command: List<String>,
    val sampler: String,
    val sessionId: String,
    val pid: Long?,
    val state: String,
    val exitCode: Int?,
    val samples: Int,
    val note: String?,
    val functions: List<TraceFunction>,
)
