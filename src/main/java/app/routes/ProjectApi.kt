package app.routes

import com.altatix.cli.testpilot.ApiDocsReader
import com.altatix.client.Json
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestSignInResponse
import java.net.URI
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

/** The account a project signs in with; its password stays in the project's folder, off the wire. */
data class TestAccount(val username: String? = null, val password: String? = null)

/** What a sign-in left in the browser (cookies, the page's local storage) and the token taken from it. */
data class KeptSignIn(
    val url: String,
    val cookies: List<Map<String, Any?>> = emptyList(),
    val storage: Map<String, String> = emptyMap(),
    val token: String? = null,
)

/** A test project's setup, its sign-in in Chromium and its API document. */
class ProjectApi(private val store: TestProjectStore, private val docs: ApiDocsReader) {
    suspend fun getSetup(projectId: String): TestSetupResponse = withContext(Dispatchers.IO) { store.readSetup(projectId) }

    /** Fields left out keep their value; the addresses must be http(s) ones. */
    suspend fun saveSetup(projectId: String, request: TestSetupRequest): TestSetupResponse = withContext(Dispatchers.IO) {
        val setup = store.readSetup(projectId)
        val account = TestPilotFiles.read(store.home(projectId).resolve(ACCOUNT_FILE), TestAccount::class.java) ?: TestAccount()
        if (request.username != null || request.password != null) {
            TestPilotFiles.write(
                store.home(projectId).resolve(ACCOUNT_FILE),
                TestAccount(request.username ?: account.username, request.password ?: account.password),
            )
        }
        val web = setup.web.copy(
            origin = request.origin?.trim()?.let { UrlFilter.validate(it.trimEnd('/')) } ?: setup.web.origin,
            signInUrl = request.signInUrl?.trim()?.let(UrlFilter::validate) ?: setup.web.signInUrl,
            username = request.username ?: setup.web.username,
        )
        store.writeSetup(setup.copy(web = web, apiDocs = request.apiDocs?.trim()?.ifEmpty { null } ?: setup.apiDocs))
    }

    /**
     * Opens the sign-in page in a fresh headless Chromium, fills the account into its form (the
     * text field before the password field, then the password) and submits it. When the page that
     * follows shows no password field, its cookies and local storage are kept for the project.
     */
    suspend fun signIn(projectId: String, target: String?): TestSignInResponse {
        val setup = withContext(Dispatchers.IO) { store.readSetup(projectId) }
        val url = UrlFilter.validate(target ?: setup.web.signInUrl ?: store.origin(projectId))
        val account = withContext(Dispatchers.IO) { TestPilotFiles.read(store.home(projectId).resolve(ACCOUNT_FILE), TestAccount::class.java) }
        if (account?.username == null || account.password == null) throw RunException(409, "Set the sign-in account (name and password) in the setup first.")
        val (answer, kept) = inBrowser { driver ->
            driver.open(url)
            val fields = driver.script(FORM_FIELDS).path("value")
            if (!fields.isArray) return@inBrowser TestSignInResponse(false, driver.currentUrl(), "$url shows no password field to sign in with.") to null
            fields[0].elementId()?.let { name -> driver.click(name); driver.call("POST", "/element/$name/value", mapOf("text" to account.username)) }
            val password = fields[1].elementId()!!
            driver.click(password)
            // The marker goes with the document: its absence shows the submitted form brought a new page.
            driver.script("window.__wtfSignIn = 1")
            driver.call("POST", "/element/$password/value", mapOf("text" to account.password + ENTER))
            awaitNewPage(driver)
            val signedIn = !passwordShown(driver)
            val kept = if (signedIn) capture(driver) else null
            TestSignInResponse(
                signedIn, driver.currentUrl(),
                if (signedIn) "Signed in: the page's cookies and storage are kept." else "The page still asks for a password: the account was not taken.",
                kept?.cookies?.map { it["name"].toString() }.orEmpty(),
            ) to kept
        }
        withContext(Dispatchers.IO) {
            kept?.let { TestPilotFiles.write(store.home(projectId).resolve(SIGN_IN_FILE), it) }
            store.writeSetup(setup.copy(web = setup.web.copy(signedIn = answer.signedIn, checkedAt = System.currentTimeMillis())))
        }
        return answer
    }

    suspend fun forgetSignIn(projectId: String, target: String?): TestSignInResponse = withContext(Dispatchers.IO) {
        Files.deleteIfExists(store.home(projectId).resolve(SIGN_IN_FILE))
        val setup = store.readSetup(projectId)
        store.writeSetup(setup.copy(web = setup.web.copy(signedIn = false, checkedAt = System.currentTimeMillis())))
        TestSignInResponse(false, target ?: setup.web.origin, "The kept sign-in is forgotten.")
    }

    /** Opens [target] (else the app's address) in a fresh browser given the kept sign-in: signed in when no sign-in form shows. */
    suspend fun checkSignIn(projectId: String, target: String?): TestSignInResponse {
        val url = UrlFilter.validate(target ?: store.origin(projectId))
        val kept = withContext(Dispatchers.IO) { keptSignIn(projectId) }
        val answer = inBrowser { driver ->
            visit(driver, url, kept)
            val signedIn = !passwordShown(driver)
            TestSignInResponse(
                signedIn, driver.currentUrl(),
                if (signedIn) "$url shows no sign-in form." else "$url shows a sign-in form: sign in again.",
                kept?.cookies?.map { it["name"].toString() }.orEmpty(),
            )
        }
        withContext(Dispatchers.IO) {
            val setup = store.readSetup(projectId)
            store.writeSetup(setup.copy(web = setup.web.copy(signedIn = answer.signedIn, checkedAt = System.currentTimeMillis())))
        }
        return answer
    }

    /**
     * Takes the token a signed-in page keeps (a local-storage value named like a token or shaped
     * like a JWT, else such a cookie), so the API explore can send it as `Authorization: Bearer`.
     */
    suspend fun captureToken(projectId: String, target: String?): TestSignInResponse {
        val url = UrlFilter.validate(target ?: store.origin(projectId))
        val kept = withContext(Dispatchers.IO) { keptSignIn(projectId) }
            ?: throw RunException(409, "Sign in first: the token is taken from a signed-in page.")
        val seen = inBrowser { driver ->
            visit(driver, url, kept)
            Triple(!passwordShown(driver), driver.currentUrl(), capture(driver))
        }
        val (signedIn, page, now) = seen
        val token = (now.storage.entries + now.cookies.map { it["name"].toString() to it["value"].toString() }.toMap().entries)
            .firstOrNull { (key, value) -> tokenName.containsMatchIn(key) || jwt.matches(value) }?.value
        withContext(Dispatchers.IO) { if (token != null) TestPilotFiles.write(store.home(projectId).resolve(SIGN_IN_FILE), kept.copy(token = token)) }
        return TestSignInResponse(
            signedIn, page,
            if (token != null) "The token is kept: the API explore sends it as a bearer token." else "$url keeps no token-looking value in its storage or cookies.",
            now.cookies.map { it["name"].toString() }, token,
        )
    }

    /** Where the API document may be: the usual paths under the app's address, and document files of the folder. */
    suspend fun apiDocs(projectId: String, origin: String?): Map<String, Any?> {
        val setup = withContext(Dispatchers.IO) { store.readSetup(projectId) }
        val base = origin ?: setup.web.origin
        val found = base?.let { docs.discoverDocs(it) }.orEmpty()
        // No open folder means no files to offer, not a failure.
        val files = runCatching { docs.listDocFiles() }.getOrDefault(emptyList())
        return mapOf("origin" to base, "source" to setup.apiDocs, "candidates" to found + files)
    }

    /** Reads [source]; when it reads, it becomes the setup's API document. */
    suspend fun checkApiDocs(projectId: String, source: String): Map<String, Any?> {
        val document = docs.readDocument(source.trim())
        withContext(Dispatchers.IO) { store.writeSetup(store.readSetup(projectId).copy(apiDocs = source.trim())) }
        val info = document["info"] as? Map<*, *>
        val operations = (document["paths"] as? Map<*, *>).orEmpty().values.sumOf { item ->
            (item as? Map<*, *>).orEmpty().keys.count { it.toString() in httpMethods }
        }
        return mapOf("source" to source.trim(), "title" to info?.get("title"), "version" to info?.get("version"), "operations" to operations)
    }

    suspend fun documentApiDocs(projectId: String, path: String?): Map<String, Any> {
        val source = path ?: withContext(Dispatchers.IO) { store.readSetup(projectId).apiDocs }
            ?: throw RunException(409, "Check an API document in the setup first.")
        return docs.readDocument(source)
    }

    private fun keptSignIn(projectId: String): KeptSignIn? = TestPilotFiles.read(store.home(projectId).resolve(SIGN_IN_FILE), KeptSignIn::class.java)

    /** Runs [work] in a fresh headless Chromium (its own profile), closed afterwards. */
    private suspend fun <T> inBrowser(work: (WebDriver) -> T): T {
        val chromium = listOf("chromium", "chromium-browser", "google-chrome").firstNotNullOfOrNull(ToolPaths::find)
        val driverPath = ToolPaths.find("chromedriver")
        if (chromium == null || driverPath == null) throw RunException(503, "Chromium and chromedriver are not installed: `apt-get install chromium chromium-driver`.")
        return runInterruptible(Dispatchers.IO) {
            val driver = try {
                WebDriver.start(driverPath, chromium)
            } catch (e: Exception) {
                throw RunException(503, "Chromium did not start: ${e.message}")
            }
            try {
                work(driver)
            } catch (e: IllegalStateException) {
                // What chromedriver reports (a page that does not load, a field that takes no text).
                throw RunException(502, "The browser could not do it: ${e.message}")
            } finally {
                driver.close()
            }
        }
    }

    /** Opens [url] carrying [kept]: cookies and storage can only be set on a page of the app, so it opens twice. */
    private fun visit(driver: WebDriver, url: String, kept: KeptSignIn?) {
        driver.open(url)
        if (kept == null) return
        kept.cookies.forEach { cookie ->
            // The cookie goes to the page's own host, which a check of the same app shares.
            val keep = cookie.filterKeys { it in setOf("name", "value", "path", "secure", "httpOnly", "expiry") }
            runCatching { driver.call("POST", "/cookie", mapOf("cookie" to keep)) }
        }
        if (kept.storage.isNotEmpty()) {
            driver.call("POST", "/execute/sync", mapOf("script" to "Object.entries(arguments[0]).forEach(([k, v]) => localStorage.setItem(k, v))", "args" to listOf(kept.storage)))
        }
        driver.open(url)
    }

    private fun capture(driver: WebDriver): KeptSignIn {
        val cookies = driver.call("GET", "/cookie").path("value").toList().map { Json.mapper.convertValue(it, Map::class.java).mapKeys { (k, _) -> k.toString() } }
        val storage = driver.script("return Object.fromEntries(Object.entries(localStorage))").path("value")
            .properties().associate { it.key to it.value.asString("") }
        return KeptSignIn(driver.currentUrl().orEmpty(), cookies, storage)
    }

    private fun passwordShown(driver: WebDriver): Boolean =
        driver.script("return [...document.querySelectorAll('input[type=password]')].some(e => e.offsetParent !== null)").path("value").asBoolean()

    /** Waits up to ten seconds for the page the submitted form leads to, loaded. */
    private fun awaitNewPage(driver: WebDriver) {
        val until = System.nanoTime() + Duration.ofSeconds(10).toNanos()
        while (System.nanoTime() < until) {
            val loaded = runCatching { driver.script("return window.__wtfSignIn === undefined && document.readyState === 'complete'").path("value").asBoolean() }
            if (loaded.getOrDefault(false)) return
            Thread.sleep(100)
        }
    }

    private fun JsonNode.elementId(): String? = properties().firstOrNull { it.key.startsWith("element-") }?.value?.asString()

    companion object {
        const val SIGN_IN_FILE = "sign-in.json"
        private const val ACCOUNT_FILE = "account.json"
        private const val ENTER = "\uE007"
        private val httpMethods = setOf("get", "put", "post", "delete", "options", "head", "patch", "trace")
        private val tokenName = Regex("token|jwt|auth|bearer|access", RegexOption.IGNORE_CASE)
        private val jwt = Regex("[\\w-]+\\.[\\w-]+\\.[\\w-]+")

        /** The shown password field and the text field before it in its form (null when there is none). */
        private const val FORM_FIELDS = """
            const shown = e => e.offsetParent !== null;
            const password = [...document.querySelectorAll('input[type=password]')].find(shown);
            if (!password) return null;
            const texts = [...(password.form || document).querySelectorAll('input')].filter(e => shown(e) &&
                ['text', 'email', 'tel'].includes(e.type) && (e.compareDocumentPosition(password) & Node.DOCUMENT_POSITION_FOLLOWING));
            return [texts.length ? texts[texts.length - 1] : null, password];
        """
    }
}
