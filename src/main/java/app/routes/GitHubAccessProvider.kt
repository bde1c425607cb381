package app.routes

import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.GitHubTokens
import com.altatix.vcs.VcsAccess

/**
 * Turns a GitHub remote into HTTPS access using the GitHub token found for its host; null when
 * the remote isn't a GitHub repository or no token is known for its host.
 */
internal class GitHubAccessProvider(private val tokens: GitHubTokens) : VcsProvider {
  override fun access(remoteUrl: String): VcsAccess? {
    // A remote that isn't a GitHub repository, or a host with no token, gives no access, so other
    // providers may handle it.
    val repo = GitHubRepo.parse(remoteUrl) ?: return null
    val token = tokens.forHost(repo.host) ?: return null
    // The token is paired with the fixed user name `x-access-token`. The last argument names where
    // the token came from, not its value.
    return VcsAccess(repo.httpsUrl, "x-access-token", token.value, "the GitHub token from ${token.source}")
  }
}
