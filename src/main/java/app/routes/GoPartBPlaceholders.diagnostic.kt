package com.altatix.diagnostic.go

// Placeholders for Go part B (branch issue9-gob); the lead deletes the GoPartBPlaceholders*.kt files at merge.
data class GoStackFrame(val function: String, val file: String, val line: Int, val offset: String?, val system: Boolean)
data class GoGoroutineCluster(val signature: Any?, val state: Any?, val category: Any?, val count: Any?, val maxWaitMinutes: Any?, val suspectLeak: Any?, val goroutineIds: Any?, val sampleFrames: List<GoStackFrame>, val createdBy: GoStackFrame?)
data class GoGoroutineSnapshot(val total: Any?, val blocked: Any?, val suspectLeaks: Any?, val clusters: List<GoGoroutineCluster>)
data class GoGcEvent(val cycle: Any?, val atSeconds: Any?, val cpuPercent: Any?, val totalStwMs: Any?, val concurrentMarkMs: Any?, val heapBeforeMb: Any?, val heapAfterMb: Any?, val heapLiveMb: Any?, val goalMb: Any?)
data class GoSchedTick(val atMs: Any?, val gomaxprocs: Any?, val idleProcs: Any?, val threads: Any?, val runQueue: Any?)
data class GoTraceReport(val gcEvents: List<GoGcEvent>, val schedTicks: List<GoSchedTick>, val totalStwMs: Any?, val maxStwMs: Any?, val peakHeapMb: Any?, val maxRunQueue: Any?)
