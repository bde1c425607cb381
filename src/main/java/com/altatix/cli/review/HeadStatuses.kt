/*
 * Remembers a reviewed head per root, repo and branch, and reports whether the current head has
 * moved past it; fetching, root lookup and latest-head resolution are all injected functions.
 */
package com.altatix.cli.review

class HeadStatuses(
    private val currentFetcher: suspend (repo: String, branch: String) -> String?,
    private val rootProvider: () -> String?,
    private val latestResolver: (branch: String, head: String) -> String?
) {
    private val reviewedHeads = java.util.concurrent.ConcurrentHashMap<String, String>()

    data class Status(
        val reviewed: String,
        val current: String,
        val moved: Boolean
    )

    suspend fun resolveStatus(repo: String, branch: String): Status? {
        val current = currentFetcher(repo, branch) ?: return null
        // The first head seen for a key is remembered as the reviewed one
        val reviewed = reviewedHeads.putIfAbsent(buildKey(repo, branch), current) ?: current
        // A fetched head that already differs wins; otherwise latestResolver may name a newer one,
        // e.g. reviewed a1 and resolver b2 give moved true.
        val effective = if (current != reviewed) {
            current
        } else {
            latestResolver(branch, reviewed) ?: current
        }
        return Status(reviewed, effective, reviewed != effective)
    }

    fun findReviewed(repo: String, branch: String): String? = reviewedHeads[buildKey(repo, branch)]

    /**
     * Overwrites the stored head with the current one, unlike resolveStatus; a null fetch leaves
     * it unchanged.
     */
    suspend fun recordReviewed(repo: String, branch: String) {
        val current = currentFetcher(repo, branch)
        if (current != null) {
            reviewedHeads[buildKey(repo, branch)] = current
        }
    }

    private fun buildKey(repo: String, branch: String): String {
        val root = rootProvider() ?: ""
        return "$root|$repo|$branch"
    }
}
