// Stands in for GitHub where a review's evidence goes (an outside server): GitHubClient's answer on
// whether a repository can be written, EvidenceBranch (the branch the chosen files are committed to
// for the pull request) and GitHubRepo (a repository there). GitHub cannot be reached from this
// build, so the branch is never writable: its status and every post refuse, saying so.
package com.altatix.codereview.github

class GitHubClient {
    /** Whether the evidence branch can be written, and why not. */
    data class StatusAbility(val able: Boolean, val reason: String)
}

/** A repository on GitHub; nothing reads it here, as the branch refuses first. */
class GitHubRepo

class EvidenceBranch {
    class File(val name: String, val bytes: ByteArray)

    sealed interface Outcome

    data class Refused(val step: String, val reason: String) : Outcome

    fun status(repo: GitHubRepo): GitHubClient.StatusAbility = GitHubClient.StatusAbility(false, REASON)

    fun post(repo: GitHubRepo, pullRequest: Int, title: String, files: List<File>): Outcome = Refused("start", REASON)

    private companion object {
        const val REASON = "GitHub is not reachable from this build: the evidence cannot be pushed."
    }
}
