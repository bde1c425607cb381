package com.altatix.memory

/** One reading of this JVM's memory, in bytes; [rss] is the process's resident size (null where /proc is missing). */
data class AppMemory(
    val heapUsed: Long,
    val heapCommitted: Long,
    val heapMax: Long,
    val nonHeapUsed: Long,
    val rss: Long?,
    val at: Long,
)
