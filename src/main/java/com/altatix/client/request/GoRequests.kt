package com.altatix.client.request

/** New Go build options for [project]; a null field goes back to the host's default. */
data class GoConfigUpdateRequest(
    val project: String = "", val goos: String? = null, val goarch: String? = null, val tags: List<String> = emptyList(),
    val cgoEnabled: Boolean? = null,
)

data class GoGenerateRequest(val project: String = "", val file: String)

/** Output of `go test -race` pasted by the user. */
data class GoRaceParseRequest(val output: String)

/** [pkg] is a package pattern (blank: ./...), [run] an optional `-run` pattern. */
data class GoRaceRunRequest(val project: String = "", val pkg: String = "", val run: String? = null)
