/*
 * Keeps the list of connected cloud accounts in a JSON file under the store folder, finds
 * credential profiles by scanning the home folder once and caching the result, and sends every
 * other operation to CloudProviders. File reads and writes of connections go through one mutex, so
 * a read-filter-write in removeConnection cannot interleave with another. Operations that name a
 * connection first look it up by id (404 when unknown), then hand a description of the action to
 * providerCall. A CloudException from a provider is added to a bounded, newest-first activity log
 * and then rethrown to the caller.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.client.request.cloud.CloudSignInRequest
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/** A connected cloud account. */
data class CloudConnection(val provider: String, val id: String, val name: String, val account: String, val regions: List<String>)

/** A credential profile found on this machine, which a connection can sign in with. */
data class CloudProfile(val provider: String, val profile: String, val source: String)

/** One call made to a provider, and how it ended. */
data class CloudActivity(val at: Long, val provider: String, val action: String, val outcome: String)

/**
 * The cloud view. The connections are kept in [store] and the credential profiles are found in
 * [home]'s provider folders, both for real; everything else is a provider call, made through
 * [CloudProviders] (a stand-in here) and recorded as activity.
 */
class CloudApi(private val store: Path, private val home: Path = Path.of(System.getProperty("user.home"))) {
    /**
     * Mutex is not reentrant, so code already holding it must call read() directly rather than
     * listConnections, or it would wait on itself.
     */
    private val lock = Mutex()
    /**
     * Newest entry at the head; a concurrent deque lets activity() read without taking the mutex.
     */
    private val activity = ConcurrentLinkedDeque<CloudActivity>()
    /**
     * Null until the first discover; volatile so a scan finished on one coroutine is seen by the
     * others.
     */
    @Volatile private var discovered: List<CloudProfile>? = null

    /** The local profiles; [fresh] reads the folders again instead of the last answer. */
    suspend fun discover(fresh: Boolean): List<CloudProfile> =
        discovered?.takeUnless { fresh } ?: withContext(Dispatchers.IO) { scan() }.also { discovered = it }

    suspend fun listConnections(): List<CloudConnection> = lock.withLock { read() }

    suspend fun cloudConnections(): List<CloudConnection> = listConnections()

    /** A connection records the provider's account, so the provider must confirm the profile first. */
    suspend fun connect(request: CloudConnectRequest): Nothing {
        // Validated first, so an unknown provider is a 400 before any profile lookup; "AWS"
        // becomes "aws".
        val provider = provider(request.provider)
        // Uses the cached scan, so a profile created after the first discovery is found only after
        // discover(true).
        discover(false).firstOrNull { it.provider == provider && it.profile == request.profile }
            ?: throw CloudException(404, "No $provider profile named ${request.profile.ifBlank { "\"\"" }} was found on this machine.")
        // Nothing is written to the connections file here; providerCall never returns, so this
        // ends the call.
        providerCall(provider, "confirming the account of profile ${request.profile}")
    }

    suspend fun checkConnection(id: String): Nothing {
        val connection = connection(id)
        providerCall(connection.provider, "checking connection ${connection.name}")
    }

    /** Forgets connection [id]; the remaining ones. */
    suspend fun removeConnection(id: String): List<CloudConnection> = lock.withLock {
        // Calls read() rather than listConnections because the mutex is already held.
        val all = read()
        // An unknown id fails before anything is written, leaving the file as it was.
        if (all.none { it.id == id }) throw CloudException(404, "No cloud connection has the id $id.")
        // Removing the last connection writes an empty list, which reads back the same as no file.
        all.filter { it.id != id }.also { write(it) }
    }

    suspend fun signIn(request: CloudSignInRequest): Nothing =
        providerCall(provider(request.provider), "signing in ${request.profile.ifBlank { "the default profile" }}")

    suspend fun inventory(id: String, service: String?, region: String?, refresh: Boolean): Nothing {
        val connection = connection(id)
        // With service and region null and a connection named prod this reads "listing the
        // resources of prod"; region "eu-west-1" appends " in eu-west-1".
        providerCall(connection.provider, "listing ${service ?: "the resources"} of ${connection.name}${region?.let { " in $it" }.orEmpty()}")
    }

    suspend fun metrics(request: CloudMetricsRequest): Nothing =
        connection(request.id).let { providerCall(it.provider, "reading metric ${request.metric} of ${request.resource}") }

    suspend fun logs(request: CloudLogsRequest): Nothing =
        connection(request.id).let { providerCall(it.provider, "reading the logs of ${request.group}") }

    suspend fun breakdown(request: CloudBreakdownRequest): Nothing =
        connection(request.id).let { providerCall(it.provider, "the cost by ${request.groupBy} of ${it.name}") }

    suspend fun browse(request: CloudBrowseRequest): Nothing =
        connection(request.id).let { providerCall(it.provider, "listing ${request.bucket}/${request.path}") }

    suspend fun read(request: CloudReadRequest): Nothing =
        connection(request.id).let { providerCall(it.provider, "reading ${request.bucket}/${request.key}") }

    /** The last [limit] provider calls, newest first. */
    fun activity(limit: Int): List<CloudActivity> = activity.take(limit.coerceAtLeast(0))

    /**
     * The Nothing return type means CloudProviders.call must throw; only a CloudException is
     * logged, with its message as the outcome, and rethrowing keeps its status for the caller,
     * while any other exception passes through unlogged.
     */
    private fun providerCall(provider: String, what: String): Nothing {
        try {
            CloudProviders.call(provider, what)
        } catch (e: CloudException) {
            record(provider, what, e.message.orEmpty())
            throw e
        }
    }

    private fun record(provider: String, action: String, outcome: String) {
        // addFirst keeps the newest call at the head, which activity() relies on to answer newest
        // first.
        activity.addFirst(CloudActivity(System.currentTimeMillis(), provider, action, outcome))
        // A loop rather than one poll, since several concurrent records may each add before any
        // trims.
        while (activity.size > MAX_ACTIVITY) activity.pollLast()
    }

    /**
     * Goes through listConnections, so it takes the mutex; a blank id shows as "" in the message.
     */
    private suspend fun connection(id: String): CloudConnection =
        listConnections().firstOrNull { it.id == id } ?: throw CloudException(404, "No cloud connection has the id ${id.ifBlank { "\"\"" }}.")

    private fun provider(name: String): String =
        name.lowercase().takeIf { it in PROVIDERS } ?: throw CloudException(400, "Choose a provider: ${PROVIDERS.joinToString()}.")

    private fun file(): Path = store.resolve("connections.json")

    private suspend fun read(): List<CloudConnection> = withContext(Dispatchers.IO) {
        // No file yet means no connections, so nothing fails before the first write.
        if (Files.isRegularFile(file())) Json.mapper.readValue(file().toFile(), object : TypeReference<List<CloudConnection>>() {}) else emptyList()
    }

    private suspend fun write(connections: List<CloudConnection>) = withContext(Dispatchers.IO) {
        // The store folder may not exist before the first write.
        Files.createDirectories(store)
        Json.mapper.writeValue(file().toFile(), connections)
    }

    /** AWS profiles from ~/.aws, gcloud configurations and Azure subscriptions. */
    private fun scan(): List<CloudProfile> {
        val found = mutableListOf<CloudProfile>()
        for (name in listOf("config", "credentials")) {
            val file = home.resolve(".aws").resolve(name)
            if (!Files.isRegularFile(file)) continue
            // SECTION must match the whole trimmed line, so "[profile dev]" yields "profile dev",
            // and from it the profile "dev"; "[default]" yields "default".
            Files.readAllLines(file).mapNotNull { SECTION.matchEntire(it.trim())?.groupValues?.get(1) }.forEach { section ->
                // The config file names profiles "profile x", except the default one.
                val profile = section.removePrefix("profile ").trim()
                // sso-session sections hold sign-in settings, not profiles, so they are skipped.
                if (section != "sso-session" && !section.startsWith("sso-session ")) found += CloudProfile("aws", profile, file.toString())
            }
        }
        val gcloud = home.resolve(".config").resolve("gcloud").resolve("configurations")
        // Only files named config_<name> count; "config_default" becomes the profile "default",
        // sorted by file name, and use closes the directory stream.
        if (Files.isDirectory(gcloud)) Files.list(gcloud).use { files ->
            files.map { it.fileName.toString() }.filter { it.startsWith("config_") }.sorted()
                .forEach { found += CloudProfile("gcp", it.removePrefix("config_"), gcloud.toString()) }
        }
        val azure = home.resolve(".azure").resolve("azureProfile.json")
        // A malformed or unreadable Azure file only drops the Azure profiles; the AWS and gcloud
        // ones already found are kept.
        if (Files.isRegularFile(azure)) runCatching {
            // The file may start with a byte order mark.
            Json.mapper.readTree(Files.readString(azure).trimStart('\uFEFF')).path("subscriptions")
                .forEach { found += CloudProfile("azure", it.path("name").asString(), azure.toString()) }
        }
        // Drops only exact repeats, such as one section listed twice in the same file; the same
        // name in config and credentials stays twice, since the source differs.
        return found.distinct()
    }

    private companion object {
        val PROVIDERS = listOf("aws", "gcp", "azure")
        val SECTION = Regex("\\[(.+)]")
        const val MAX_ACTIVITY = 1000
    }
}
