package com.altatix.client.request.vcs

/** Commits [paths] (every change when empty) with [message]; with [push], pushes after. */
data class VcsCommitRequest(val push: Boolean = false, val message: String = "", val paths: List<String> = emptyList())

data class VcsUndoCommitRequest(val sha: String = "")

data class VcsPathsRequest(val paths: List<String> = emptyList())

/** One page of the history: [text] matches the commit message, as a [regex] or a plain string. */
data class VcsLogRequest(
    val offset: Int = 0,
    val limit: Int = 200,
    val text: String = "",
    val regex: Boolean = false,
    val caseSensitive: Boolean = false,
    val branch: String? = null,
    val author: String? = null,
    val sinceEpochSeconds: Long? = null,
    val paths: List<String> = emptyList(),
)

/** A branch [name]; a new one starts at [from] (HEAD when null). */
data class VcsBranchRequest(val name: String = "", val from: String? = null)

data class VcsRemoteRequest(val name: String = "", val url: String = "")

/** "rebase" or "merge"; anything else leaves the choice to git's configuration. */
data class VcsPullRequest(val how: String? = null)

/** The [text] chosen for the conflicted file at [path]. */
data class VcsResolveRequest(val path: String = "", val text: String = "")

/** A proposed resolution of the conflicted file at [path]; [hint] is passed to the AI. */
data class VcsProposalRequest(val path: String = "", val hint: String = "")
