package com.altatix.client.request

/** Attach the sampler to [pid]; [startedAt] (epoch ms) guards against a reused pid, to the ms when [exact]. */
data class TraceAttachRequest(val pid: Long = 0, val startedAt: Long? = null, val intervalMs: Long? = null, val exact: Boolean = false)

/** Prepare a session whose process is started later with the adapter's environment ("python-sampler"). */
data class TraceLaunchRequest(val adapter: String = "", val intervalMs: Long? = null)

/** Start a session for [target] (a pid) through [adapter]. */
data class TraceStartRequest(val adapter: String = "", val target: String = "", val intervalMs: Long? = null, val exact: Boolean = false)

data class TraceSessionRequest(val id: String = "")

/** A new recording of the tracer sessions named in [producers]. */
data class RecordingStartRequest(val name: String? = null, val producers: List<String> = emptyList())

/** A tracer session that starts feeding a recording. */
data class RecordingProducerRequest(val producer: String = "")

/** Run [name] with [args] in [cwd] under a sampler ("auto", "python-sampler" or "proc"). */
data class ProfileCommandRequest(val name: String = "", val args: List<String> = emptyList(), val cwd: String? = null, val sampler: String = "auto")
