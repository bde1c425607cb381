/*
 * Validates the capture request, renders the after screen and an optional before screen at a
 * clamped size, and saves each PNG under a trace key derived from base and head. It adds up the
 * redaction counts from each shot and records one VisualPair in that trace's manifest. The pair is
 * then turned into a response with download links. Images are written before the manifest entry,
 * so any failure in rendering or saving throws before anything is appended.
 */
package app.client.ops

import com.altatix.automator.browser.PageSnapshot
import com.altatix.bugreview.test.capture.VisualPair
import com.altatix.cli.review.ReviewEvidence
import com.altatix.client.request.CapturePairRequest
import com.altatix.client.response.VisualPairResponse
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures the "after" screen of a URL and, when a base URL is given, a "before" screen, then
 * files them as a visual pair in the trace store and appends the pair to the manifest. The
 * headless rendering is injected so the logic is testable with a fake snapshot source.
 */
class VisualPairCapturer(
    private val store: ArtifactStore,
    private val capturer: suspend (URI, Int, Int, String?) -> PageSnapshot = { uri, width, height, mask ->
        withContext(Dispatchers.IO) { PageScreenshotter.capture(uri, width, height, mask) }
    },
) : CapturePairService {

    override suspend fun capturePair(request: CapturePairRequest): VisualPairResponse {
        // Whitespace-only base or head also fails here, with a 400, before any rendering happens.
        if (request.base.isBlank() || request.head.isBlank()) {
            throw CaptureException("CAPTURE_RANGE", "Both base and head are required to save a visual capture.", status = 400)
        }
        val url = parseUrl(request.url, "url")
        val baseUrl = request.baseUrl?.trim()?.takeIf { it.isNotBlank() }?.let { parseUrl(it, "baseUrl") }
        // Out-of-range sizes are clamped rather than rejected: a width of 100 becomes 320, and a
        // height of 5000 becomes 1600.
        val width = request.width.coerceIn(320, 2560)
        val height = request.height.coerceIn(320, 1600)
        // A null or blank label falls back to one derived from the URL path.
        val label = request.label?.trim()?.takeIf { it.isNotBlank() } ?: labelFor(url)
        val name = PairManifest.safeName(label)
        // Every file and the manifest entry written by this call go under this one key.
        val traceId = ReviewEvidence.toFileKey(request.base, request.head)
        val mask = EmailRedactor.redact(request.redactEmails)

        // Sums the redacted counts of the after shot and, when it is taken, the before shot.
        var autoRedacted = 0
        val after = capturer(url, width, height, mask)
        val afterFile = "after_$name.png"
        withContext(Dispatchers.IO) { store.save(traceId, afterFile, after.png) }
        autoRedacted += after.redactedCount

        // The "before" shot is only taken when a base URL is given.
        val beforeFile: String? = baseUrl?.let { beforeOrigin ->
            val before = capturer(beforeOrigin, width, height, mask)
            val file = "before_$name.png"
            autoRedacted += before.redactedCount
            withContext(Dispatchers.IO) { store.save(traceId, file, before.png) }
            file
        }

        val pair = VisualPair(
            id = name,
            label = label,
            route = url.rawPath?.takeIf { it.isNotBlank() } ?: "/",
            beforeFile = beforeFile,
            afterFile = afterFile,
            width = width,
            height = height,
            autoRedacted = autoRedacted,
        )
        // Runs only after every image has been saved.
        withContext(Dispatchers.IO) { PairManifest.append(store, traceId, pair) }
        return toResponse(traceId, pair)
    }

    private fun parseUrl(raw: String, field: String): URI {
        val trimmed = raw.trim()
        val uri = runCatching { URI(trimmed) }.getOrNull()
            ?: throw CaptureException("CAPTURE_URL", "Invalid $field: $trimmed", status = 400)
        if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrBlank()) {
            throw CaptureException("CAPTURE_URL", "$field must be an http:// or https:// URL.", status = 400)
        }
        return uri
    }

    private fun labelFor(uri: URI): String {
        val rawPath = uri.rawPath ?: return "screen"
        val cleaned = rawPath.trim('/')
        return if (cleaned.isBlank()) uri.host ?: "screen" else cleaned
    }

    companion object {
        /**
         * Each link encodes "traceId/file" as a single id parameter, so the slash becomes %2F.
         * beforeUrl stays null when there is no before shot.
         */
        fun toResponse(traceId: String, pair: VisualPair): VisualPairResponse {
            fun link(file: String): String =
                "/api/bugreview/trace/file?id=${
                    URLEncoder.encode("$traceId/$file", Charsets.UTF_8)
                }"
            return VisualPairResponse(
                id = pair.id,
                label = pair.label,
                route = pair.route,
                beforeFile = pair.beforeFile,
                afterFile = pair.afterFile,
                beforeUrl = pair.beforeFile?.let { link(it) },
                afterUrl = link(pair.afterFile),
                width = pair.width,
                height = pair.height,
                autoRedacted = pair.autoRedacted,
            )
        }
    }
}
