package com.altatix.client.response

import com.altatix.impact.ReachedEntry

/** The tests a review's change touches (hops 0) or reaches through callers; [head] null is the working tree. */
data class ReviewCasesResponse(
    val base: String,
    val head: String?,
    val changedFiles: List<String>,
    val touched: List<ReachedEntry>,
    val affected: List<ReachedEntry>,
)

/** A unified diff of [path] ([basePath] on the base side when renamed), or of the whole change when the path is blank. */
data class ReviewDiffResponse(val path: String, val basePath: String?, val diff: String)
