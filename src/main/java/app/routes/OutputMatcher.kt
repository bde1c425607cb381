package app.routes

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.future.await

/** Whether an address a run announces already answers HTTP. */
object OutputMatcher {
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()

    /** Any HTTP answer counts, an error status too: the app is up. A blank or bad address does not. */
    suspend fun matches(url: String): Boolean {
        if (url.isBlank()) return false
        val request = runCatching { HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(3)).GET().build() }.getOrNull() ?: return false
        return runCatching { client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).await() }.isSuccess
    }
}
