package com.altatix.profiler.golang

/** A pprof profile reduced to its sample types and the hottest functions of one of them. */
data class PprofSummary(
    val sampleTypes: List<PprofSampleType>,
    val selectedType: String,
    val unit: String,
    /** The selected value summed over all samples. */
    val total: Long,
    val hotspots: List<PprofHotspot>,
)

data class PprofSampleType(val type: String, val unit: String, val total: Long)

/** One function: [self] where it is the leaf frame, [cum] where it is anywhere on the stack. */
data class PprofHotspot(
    val function: String,
    val file: String,
    val line: Long,
    val self: Long,
    val cum: Long,
    val selfPct: Double,
    val cumPct: Double,
)
