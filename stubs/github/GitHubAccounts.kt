// Stands in for the GitHub side of the dashboard (an author's GitHub login and avatar picture, an
// outside host): logins are kept as set, and no picture can be fetched, so avatars are absent.
package stubs.github

class GitHubAccounts {
    private val logins = java.util.concurrent.ConcurrentHashMap<String, String>()

    fun login(author: String): String? = logins[author]

    fun setLogin(author: String, login: String) {
        if (login.isBlank()) logins.remove(author) else logins[author] = login.trim()
    }

    /** The author's picture: never, without GitHub. */
    fun avatar(author: String): ByteArray? = null
}
