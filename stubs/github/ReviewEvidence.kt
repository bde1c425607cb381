// Stands in for com.altatix.cli.review.ReviewEvidence (src/main/java/com/altatix/cli/review/ReviewEvidence.kt,
// kept out of the build): it sends a review's evidence to a GitHub branch, an outside host, through
// a tree of redaction and markdown classes. Here nothing can be sent: checkStatus refuses, and
// no files or trace requests are offered. Its file key is the one the evidence folders use.
package com.altatix.cli.review

class ReviewEvidence {
    data class Offered(val name: String, val kind: String, val bytes: Long)

    data class Request(val method: String, val url: String, val status: Int?)

    /** Whether the evidence branch can be written: never, without GitHub. */
    data class StatusAbility(val able: Boolean, val reason: String)

    suspend fun checkStatus(owner: String, repo: String): StatusAbility =
        StatusAbility(false, "GitHub is not reachable from this build: the evidence cannot be pushed.")

    suspend fun offeredFiles(owner: String, repo: String, formSelected: List<String>): List<Offered> = emptyList()

    suspend fun traceRequests(owner: String, repo: String): List<Request> = emptyList()

    suspend fun traceHosts(owner: String, repo: String): List<String> = emptyList()

    companion object {
        /** Folder key for a pair of names: every character but a letter, digit, dot, dash, or underscore becomes an underscore. */
        fun toFileKey(owner: String, repo: String): String =
            "$owner..$repo".map { ch -> if (ch.isLetterOrDigit() || ch in "._-") ch else '_' }.joinToString("")
    }
}
