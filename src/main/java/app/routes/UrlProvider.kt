package app.routes

import com.altatix.apiclient.SendTo
import com.altatix.cli.runner.ApiAppStarter
import java.nio.file.Path

/** A base address relative request URLs can go to, and where it comes from. */
data class ApiBaseUrl(val sendTo: SendTo, val url: String, val label: String)

/**
 * The open folder's app addresses: the one a run of it answers at now, and the ones its saved
 * runners declare.
 */
class UrlProvider(
    private val runner: RunClient,
    private val appStarter: ApiAppStarter?,
    private val folder: () -> Path?,
) {
    /** Where the folder's app answers now, or null when no run of it does. */
    fun runningUrl(): String? = folder()?.let { appStarter?.runningUrlFor(it) }

    /** The first address a saved runner of the folder declares, running or not. */
    suspend fun suggestedUrl(): String? = declared().firstOrNull()?.second

    suspend fun baseUrls(): List<ApiBaseUrl> {
        val running = runningUrl()?.let { listOf(ApiBaseUrl(SendTo.RUNNING_APP, it, "The running app")) }.orEmpty()
        val saved = declared().map { (name, url) -> ApiBaseUrl(SendTo.SUGGESTION, url, "Runner $name") }
        return (running + saved).distinctBy { it.url }
    }

    private suspend fun declared(): List<Pair<String, String>> {
        val root = folder() ?: return emptyList()
        return runner.listConfigurations(root).mapNotNull { c -> c.definition.appUrl?.let { c.definition.name to it } }
    }
}
