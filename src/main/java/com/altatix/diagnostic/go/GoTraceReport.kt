package com.altatix.diagnostic.go

/** What GODEBUG=gctrace=1,schedtrace=N printed during one run, with totals over it. */
data class GoTraceReport(
    val gcEvents: List<GoGcEvent>,
    val schedTicks: List<GoSchedTick>,
    val totalStwMs: Double,
    val maxStwMs: Double,
    val peakHeapMb: Double,
    val maxRunQueue: Int,
)

/** One `gc N @Ts P%: …` line. */
data class GoGcEvent(
    val cycle: Int,
    val atSeconds: Double,
    val cpuPercent: Double,
    /** Sweep termination plus mark termination: the two stop-the-world phases, wall clock. */
    val totalStwMs: Double,
    val concurrentMarkMs: Double,
    val heapBeforeMb: Double,
    val heapAfterMb: Double,
    val heapLiveMb: Double,
    val goalMb: Double,
)

/** One `SCHED Nms: …` line. */
data class GoSchedTick(
    val atMs: Long,
    val gomaxprocs: Int,
    val idleProcs: Int,
    val threads: Int,
    /** The global run queue plus every P's local queue: goroutines ready but not running. */
    val runQueue: Int,
)
