package com.altatix.client.response

// Placeholders for Go part B (branch issue9-gob); the lead deletes the GoPartBPlaceholders*.kt files at merge.
data class GoGoroutineClusterResponse(val signature: Any?, val state: Any?, val category: Any?, val count: Any?, val maxWaitMinutes: Any?, val suspectLeak: Any?, val goroutineIds: Any?, val sampleFrames: Any?, val createdBy: Any?)
data class GoGoroutineSnapshotResponse(val total: Any?, val blocked: Any?, val suspectLeaks: Any?, val clusters: Any?)
data class GoGcEventResponse(val cycle: Any?, val atSeconds: Any?, val cpuPercent: Any?, val totalStwMs: Any?, val concurrentMarkMs: Any?, val heapBeforeMb: Any?, val heapAfterMb: Any?, val heapLiveMb: Any?, val goalMb: Any?)
data class GoSchedTickResponse(val atMs: Any?, val gomaxprocs: Any?, val idleProcs: Any?, val threads: Any?, val runQueue: Any?)
data class GoTraceReportResponse(val gcEvents: Any?, val schedTicks: Any?, val totalStwMs: Any?, val maxStwMs: Any?, val peakHeapMb: Any?, val maxRunQueue: Any?)
data class GoTraceRunResponse(val command: Any?, val exitCode: Any?, val report: Any?, val rawOutput: Any?)
data class GoPprofMetricResponse(val type: Any?, val unit: Any?, val total: Any?)
data class GoPprofHotspotResponse(val function: Any?, val file: Any?, val line: Any?, val self: Any?, val cum: Any?, val selfPct: Any?, val cumPct: Any?)
data class GoPprofSummaryResponse(val file: Any?, val metrics: Any?, val selectedType: Any?, val unit: Any?, val total: Any?, val hotspots: Any?)
data class GoPprofRunResponse(val command: Any?, val exitCode: Any?, val cpuSummary: Any?, val memSummary: Any?, val rawOutput: Any?)
data class GoVulnTraceFrameResponse(val module: Any?, val pkg: Any?, val function: Any?, val file: Any?, val line: Any?)
data class GoVulnFindingResponse(val osvId: Any?, val summary: Any?, val aliases: Any?, val module: Any?, val foundVersion: Any?, val fixedVersion: Any?, val reachability: Any?, val trace: Any?)
data class GoVulnReportResponse(val notice: Any? = null, val reachableCount: Any? = null, val importedCount: Any? = null, val moduleOnlyCount: Any? = null, val findings: Any? = null)
