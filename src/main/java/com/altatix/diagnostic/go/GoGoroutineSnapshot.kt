package com.altatix.diagnostic.go

/** One frame of a Go stack: the function line, then the indented `file:line +0xoffset` line. */
data class GoStackFrame(
    val function: String,
    val file: String?,
    val line: Int?,
    /** "0x1b"; inlined frames have none. */
    val offset: String?,
    /** Standard library and runtime, which the client folds away. */
    val system: Boolean,
)

/** A goroutine dump grouped into clusters of goroutines that share a state and a stack. */
data class GoGoroutineSnapshot(
    val total: Int,
    /** Goroutines parked on a channel, select or lock. */
    val blocked: Int,
    /** How many clusters look like leaks. */
    val suspectLeaks: Int,
    val clusters: List<GoGoroutineCluster>,
)

data class GoGoroutineCluster(
    /** The stack's functions, innermost first, joined by " < ". */
    val signature: String,
    val state: String,
    /** channel, select, lock, io, syscall, sleep, running, runnable or other. */
    val category: String,
    val count: Int,
    val maxWaitMinutes: Int,
    val suspectLeak: Boolean,
    val goroutineIds: List<Long>,
    val sampleFrames: List<GoStackFrame>,
    val createdBy: GoStackFrame?,
)
