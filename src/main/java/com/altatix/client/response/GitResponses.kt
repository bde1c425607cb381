/*
 * Git answers: a repository's state with its refs and a suggested range, and blame for a file.
 */
package com.altatix.client.response

import com.altatix.git.blame.BlameLine

data class GitInfoResponse(
    val repository: String,
    val branch: String?,
    val head: String?,
    val dirty: Boolean,
    val suggestedBase: String?,
    val suggestedHead: String?,
    val suggestion: String?,
    val refs: List<GitRefResponse>,
)

data class GitRefResponse(val name: String, val kind: String, val sha: String, val subject: String, val time: Long)

/**
 * Each commit's details appear once in [commits]; [lines] holds the blame lines.
 */
data class GitBlameResponse(val commits: List<BlameCommitResponse>, val lines: List<BlameLine>)

data class BlameCommitResponse(val sha: String, val author: String, val time: Long, val subject: String)
