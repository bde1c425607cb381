/*
 * Go tool answers: goroutine dumps grouped by signature, benchmark deltas, GC and scheduler
 * traces, vulnerability findings with call traces, and pprof summaries with hotspots. Each run
 * wrapper keeps the command, its exit code and its raw output beside the parsed report.
 */
package com.altatix.client.response

// Answers of the Go goroutine, benchmark, trace, vulnerability and pprof routes: the parsers'
// models as the client reads them.

data class GoStackFrameResponse(val function: String, val file: String?, val line: Int?, val offset: String?, val system: Boolean)

/**
 * Counts over a whole dump, with the goroutines grouped into [clusters].
 */
data class GoGoroutineSnapshotResponse(val total: Int, val blocked: Int, val suspectLeaks: Int, val clusters: List<GoGoroutineClusterResponse>)

/**
 * [count] goroutines share this [signature] and [state]; [goroutineIds] lists their ids, and
 * [createdBy] may be null.
 */
data class GoGoroutineClusterResponse(
    val signature: String,
    val state: String,
    val category: String,
    val count: Int,
    val maxWaitMinutes: Int,
    val suspectLeak: Boolean,
    val goroutineIds: List<Long>,
    val sampleFrames: List<GoStackFrameResponse>,
    val createdBy: GoStackFrameResponse?,
)

/**
 * Every figure is nullable, so a row can carry a [verdict] even when a figure is missing. Each
 * before/after pair has its own percentage field.
 */
data class GoBenchmarkDeltaResponse(
    val name: String,
    val beforeNs: Double?,
    val afterNs: Double?,
    val nsDeltaPct: Double?,
    val beforeBytes: Double?,
    val afterBytes: Double?,
    val bytesDeltaPct: Double?,
    val beforeAllocs: Double?,
    val afterAllocs: Double?,
    val allocsDeltaPct: Double?,
    val verdict: String,
)

/**
 * Trace totals for stop-the-world time, peak heap and run queue, beside the [gcEvents] and
 * [schedTicks] lists.
 */
data class GoTraceReportResponse(
    val gcEvents: List<GoGcEventResponse>,
    val schedTicks: List<GoSchedTickResponse>,
    val totalStwMs: Double,
    val maxStwMs: Double,
    val peakHeapMb: Double,
    val maxRunQueue: Int,
)

/**
 * One GC cycle: when it ran, its CPU share, its pause and mark times, and the heap in megabytes
 * before, after, live and at its goal.
 */
data class GoGcEventResponse(
    val cycle: Int,
    val atSeconds: Double,
    val cpuPercent: Double,
    val totalStwMs: Double,
    val concurrentMarkMs: Double,
    val heapBeforeMb: Double,
    val heapAfterMb: Double,
    val heapLiveMb: Double,
    val goalMb: Double,
)

/**
 * A scheduler sample at [atMs]: the processors allowed and idle, the threads, and the run queue
 * length.
 */
data class GoSchedTickResponse(val atMs: Long, val gomaxprocs: Int, val idleProcs: Int, val threads: Int, val runQueue: Int)

data class GoTraceRunResponse(val command: List<String>, val exitCode: Int, val report: GoTraceReportResponse, val rawOutput: String)

/** A run that could not scan carries only [notice]. */
data class GoVulnReportResponse(
    val notice: String? = null,
    val reachableCount: Int = 0,
    val importedCount: Int = 0,
    val moduleOnlyCount: Int = 0,
    val findings: List<GoVulnFindingResponse> = emptyList(),
)

/**
 * [fixedVersion] may be null; [trace] holds the call frames tied to this finding.
 */
data class GoVulnFindingResponse(
    val osvId: String,
    val summary: String,
    val aliases: List<String>,
    val module: String,
    val foundVersion: String,
    val fixedVersion: String?,
    val reachability: String,
    val trace: List<GoVulnTraceFrameResponse>,
)

/**
 * Only [module] is required; every other field may be absent.
 */
data class GoVulnTraceFrameResponse(val module: String, val pkg: String?, val function: String?, val file: String?, val line: Int?)

/**
 * [metrics] lists each sample type with its total; [selectedType] names the one that [unit],
 * [total] and [hotspots] describe.
 */
data class GoPprofSummaryResponse(
    val file: String,
    val metrics: List<GoPprofMetricResponse>,
    val selectedType: String,
    val unit: String,
    val total: Long,
    val hotspots: List<GoPprofHotspotResponse>,
)

data class GoPprofMetricResponse(val type: String, val unit: String, val total: Long)

/**
 * [self] and [cum] are raw values in the summary's unit, also given as percentages.
 */
data class GoPprofHotspotResponse(
    val function: String,
    val file: String,
    val line: Long,
    val self: Long,
    val cum: Long,
    val selfPct: Double,
    val cumPct: Double,
)

/** A summary is null when its profile was not written (the build failed, say). */
data class GoPprofRunResponse(
    val command: List<String>,
    val exitCode: Int,
    val cpuSummary: GoPprofSummaryResponse?,
    val memSummary: GoPprofSummaryResponse?,
    val rawOutput: String,
)
