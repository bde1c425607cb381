// Stands in for GitHub's pull-request search (an outside host) for the week retro: GitHub cannot
// be reached from here, so it finds no pull requests for the repository and days it is given, and says so.
package stubs.github

import java.time.LocalDate

class GitHubPulls {
    fun pullRequests(remoteUrl: String?, first: LocalDate, last: LocalDate): Map<String, Any?> = mapOf(
        "available" to false,
        "repository" to remoteUrl,
        "items" to emptyList<Any>(),
        "note" to "GitHub stand-in: no GitHub here, so no pull requests for ${remoteUrl ?: "this repository"} from $first to $last.",
    )
}
