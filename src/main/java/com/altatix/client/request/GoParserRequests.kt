package com.altatix.client.request

// Bodies of the Go goroutine, benchmark, trace, vulnerability and pprof routes. What a parse
// route reads has no default, so a body without it answers 400.

data class GoGoroutinesParseRequest(val dump: String)

data class GoBenchmarkDiffRequest(val before: String, val after: String)

data class GoTraceParseRequest(val output: String)

/** [pkg] blank means every package; [run] is a `-run` pattern. */
data class GoTraceRunRequest(val project: String = "", val pkg: String = "", val run: String? = null)

data class GoVulnParseRequest(val output: String)

data class GoVulnRunRequest(val project: String = "", val pkg: String = "")

/** [metric] names a sample type; none means the profile's default. */
data class GoPprofInspectRequest(val project: String = "", val file: String, val metric: String? = null)

data class GoPprofRunRequest(val project: String = "", val pkg: String = "", val run: String? = null, val metric: String? = null)
