package com.altatix.profiler.golang

// Placeholders for Go part B (branch issue9-gob); the lead deletes the GoPartBPlaceholders*.kt files at merge.
data class PprofSampleType(val type: Any?, val unit: Any?, val total: Any?)
data class PprofHotspot(val function: Any?, val file: Any?, val line: Any?, val self: Any?, val cum: Any?, val selfPct: Any?, val cumPct: Any?)
data class PprofSummary(val sampleTypes: List<PprofSampleType>, val selectedType: Any?, val unit: Any?, val total: Any?, val hotspots: List<PprofHotspot>)
