package com.altatix.projectmodel.go

/**
 * The Go build settings a project keeps: the target [goos]/[goarch] (null: the host's), the extra
 * build [tags], and cgo (null: Go's own default).
 */
data class GoBuildOptions(
    val goos: String? = null, val goarch: String? = null, val tags: List<String> = emptyList(), val cgoEnabled: Boolean? = null,
)

/** What files are built for once the options are applied to the host: the platform, cgo and the user's [tags]. */
data class GoBuildContext(val goos: String, val goarch: String, val cgoEnabled: Boolean, val tags: List<String>)
