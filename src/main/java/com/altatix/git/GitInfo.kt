package com.altatix.git

/**
 * The chosen repository at a glance: where HEAD is, whether the work tree has changes, which
 * range is worth reviewing (a branch against the default one, else the last commit) and its refs.
 */
data class GitInfo(
    val repository: String,
    val branch: String?,
    val head: String?,
    val dirty: Boolean,
    val suggestedBase: String?,
    val suggestedHead: String?,
    val suggestion: String?,
    val refs: List<GitRef>,
)

/** A branch, remote branch or tag; [time] is its commit's (or tag's) date in epoch seconds. */
data class GitRef(val name: String, val kind: String, val sha: String, val subject: String, val time: Long)
