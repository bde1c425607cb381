package com.altatix.git.blame

/** A file's lines, each with the commit that last changed it; each commit is listed once. */
data class GitLineBlame(val commits: List<BlameCommit>, val lines: List<BlameLine>)

data class BlameCommit(val sha: String, val author: String, val time: Long, val subject: String)

/** Line [line] (1-based) of the file as it is now, and the commit it comes from. */
data class BlameLine(val line: Int, val sha: String, val text: String)
