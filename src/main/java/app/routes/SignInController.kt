package app.routes

import com.altatix.findbugs.signin.SignInKept
import com.altatix.findbugs.signin.SignInRequest
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** The live screen a sign-in is made on: what it holds, and where it keeps it. */
interface FolderHost {
    suspend fun listNames(): List<String>
    suspend fun open(path: Path)
}

/** Sign-ins open only the app on this machine: http(s) on a loopback address. */
object UrlPolicy {
    fun isSafeUrl(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.userInfo != null) return false
        val host = uri.host?.removeSurrounding("[", "]")?.lowercase() ?: return false
        return host == "localhost" || host == "::1" || host == "0:0:0:0:0:0:0:1" || host.matches(Regex("127(\\.\\d{1,3}){3}"))
    }
}

/**
 * The sign-ins a person makes by hand for find-bugs: the requests waiting for them, the screens
 * open on them, and the kept sign-ins under `<dir>/sign-ins/<folder key>/<name>.json`, where a
 * test's `// session: by-hand:<name>` finds them.
 */
class SignInController(private val dir: Path) {
    private class Pending(val request: SignInRequest, val folder: Path) {
        val answer = CompletableDeferred<SignInKept>()
    }

    private val pending = ConcurrentHashMap<String, Pending>()
    private val screens = ConcurrentHashMap<Pair<Path, String>, Pair<FolderHost, String>>()

    fun requests(): List<SignInRequest> = pending.values.map { it.request }.sortedBy { it.askedAt }

    /** Asks the person to sign in at [url] and waits for them to keep or decline it. */
    suspend fun add(folder: Path, name: String, url: String): SignInKept {
        checkName(name)
        if (!UrlPolicy.isSafeUrl(url)) throw HttpException(400, "A sign-in opens the app on this machine only.")
        val asked = Pending(SignInRequest(UUID.randomUUID().toString(), folder.toString(), name, url, Instant.now().toString()), folder)
        pending[asked.request.id] = asked
        try {
            return withTimeoutOrNull(WAIT.toMillis()) { asked.answer.await() }
                ?: SignInKept(name, url, false, "No one signed in within ${WAIT.toMinutes()} minutes.")
        } finally {
            pending.remove(asked.request.id)
        }
    }

    /** Keeps what the screen open under [name] holds; the requests for that name are answered with it. */
    suspend fun keep(folder: Path, name: String): SignInKept {
        checkName(name)
        val (host, url) = screens[folder to name] ?: throw HttpException(404, "No sign-in screen is open under that name.")
        val names = host.listNames()
        if (names.isEmpty()) return SignInKept(name, url, false, "The page has set nothing to keep yet: sign in first.")
        host.open(file(folder, name))
        val kept = SignInKept(name, url, true, "Kept ${names.joinToString(", ")}.")
        pending.values.filter { it.folder == folder && it.request.name == name }.forEach { it.answer.complete(kept) }
        return kept
    }

    /** Declines the request [id]; false when no request has that id. */
    fun answer(id: String): Boolean {
        val asked = pending[id] ?: return false
        return asked.answer.complete(SignInKept(asked.request.name, asked.request.url, false, "The person declined to sign in."))
    }

    /** A screen opens on [host] for the sign-in [name] of [folder]. */
    fun start(folder: Path, name: String, url: String, host: FolderHost) {
        checkName(name)
        screens[folder to name] = host to url
    }

    /** The screen of [host] has closed; a newer screen under the same name stays. */
    fun finish(folder: Path, name: String, host: FolderHost) {
        screens.computeIfPresent(folder to name) { _, open -> open.takeUnless { it.first === host } }
    }

    private fun file(folder: Path, name: String): Path = dir.resolve("sign-ins").resolve(FindBugsFiles.folderKey(folder)).resolve("$name.json")

    private fun checkName(name: String) {
        if (!SAFE_NAME.matches(name)) throw HttpException(400, "A sign-in's name is 1-64 letters, digits, '.', '_' or '-'.")
    }

    private companion object {
        val SAFE_NAME = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]{0,63}")
        val WAIT: Duration = Duration.ofMinutes(6)
    }
}
