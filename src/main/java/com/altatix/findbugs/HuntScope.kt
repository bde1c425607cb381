package com.altatix.findbugs

/** What a hunt looks at besides the folder's own changes. */
object HuntScope {
    /** A pull request, by its number and where it is. */
    data class PullRequest(val number: Int? = null, val url: String? = null)
}
