/*
 * Serves a change page for two refs in three forms: the bundle as JSON, the rendered HTML page, or
 * an export that saves the page through the page cache and returns counts. Each route loads the
 * bundle through presentationClient, and the two page forms then render it with renderViewer.
 * Export also reports its progress to the tracker, and the handle ends as complete, cancel or fail
 * before the response or the error leaves the route.
 */
package app.routes

import com.altatix.client.request.PresentationRequest
import com.altatix.client.response.PresentationBundle
import com.altatix.client.response.PresentationExport
import com.altatix.notification.Work
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Builds the HTML change page from a two-commit git diff.
 *
 * - `GET /api/codereview/presentation` returns JSON.
 * - `GET /api/codereview/presentation/page` returns `text/html`.
 * - `POST /api/codereview/presentation/export` caches the page and returns local
 *   file info.
 */
internal class PresentationRoutes(
    private val presentationClient: PresentationClient,
    private val bundleStore: PageCache,
    private val tracker: ProgressTracker,
    private val viewerLoader: suspend () -> String? = {
        WebUiServer().loadAsset("present.html")?.toString(Charsets.UTF_8)
    },
) {

    fun installRoutes(route: Route) {
        route.get("/api/codereview/presentation") {
            val base = call.requireParameter("base")
            val head = call.requireParameter("head")
            call.respondJson(presentationClient.loadBundle(base, head))
        }

        route.get("/api/codereview/presentation/page") {
            val base = call.requireParameter("base")
            val head = call.requireParameter("head")
            val bundle = presentationClient.loadBundle(base, head)
            call.respondBytes(
                200,
                "text/html; charset=utf-8",
                renderViewer(bundle),
            )
        }

        route.post("/api/codereview/presentation/export") {
            // Request bodies are limited to 4000 bytes.
            val request = call.receiveJson(PresentationRequest::class.java, 4000)
            val work = Work(
                kind = "presentation",
                label = "Change page",
            )
            // The handle is opened before any loading, so the work shows as running for the whole
            // build.
            val handle = tracker.begin(work)
            val export = try {
                val result = buildExport(request.base, request.head)
                handle.complete("")
                result
            } catch (error: CancellationException) {
                handle.cancel()
                throw error
            } catch (error: InterruptedException) {
                handle.cancel()
                throw error
            } catch (error: Throwable) {
                // Any other error is recorded with its formatted message and then rethrown, so the
                // route's own error handling still produces the response.
                handle.fail(ErrorFormatter.format(error))
                throw error
            }
            call.respondJson(export)
        }
    }

    private suspend fun buildExport(base: String, head: String): PresentationExport {
        val bundle = presentationClient.loadBundle(base, head)
        val html = renderViewer(bundle)
        // The blocking save runs on the IO dispatcher and is interruptible, so cancelling the
        // request interrupts the write.
        val path = runInterruptible(Dispatchers.IO) { storeBundle(bundle, html) }
        // Files without a diff count as skipped; with 5 files and 3 diffs, fileCount is 3 and
        // skippedFiles is 2.
        val renderedDiffFiles = bundle.files.filter { it.diff != null }
        // Both sides are counted, so a base of "a\nb\n" and a head of "a\n" give 2 + 1 = 3.
        val changedLines = renderedDiffFiles.sumOf { file ->
            countLines(file.diff?.base) + countLines(file.diff?.head)
        }
        return PresentationExport(
            path = path.toString(),
            bytes = html.size.toLong(),
            fileCount = renderedDiffFiles.size,
            skippedFiles = bundle.files.size - renderedDiffFiles.size,
            changedLines = changedLines,
        )
    }

    private suspend fun renderViewer(bundle: PresentationBundle): ByteArray {
        // The template is loaded on every render, and a null template and an invalid one both end
        // in the same 500 error.
        val template = viewerLoader()
        val page = template?.takeIf { PageRenderer.isValidTemplate(it) }
            ?: throw ApiException(
                "VIEWER_MISSING",
                "The page's viewer is not built. Run: pnpm --dir deployable/web-ui build",
                500,
            )
        // The bytes are UTF-8, so the export's bytes field is the encoded length, not the
        // character count.
        return PageRenderer.render(page, bundle).toByteArray(Charsets.UTF_8)
    }

    private fun cacheKey(bundle: PresentationBundle): String {
        val repository = bundle.repository
        val base = shortRef(bundle.base.sha, bundle.base.label)
        val head = shortRef(bundle.head.sha, bundle.head.label)
        // Parts are joined with hyphens, so the same repository and refs always give the same key.
        return listOf("wtfcode", repository, base, head)
            .joinToString(separator = "-")
    }

    // Uses the first 8 characters of the SHA, or the label when there is no SHA.
    private fun shortRef(sha: String?, label: String?): String? {
        // A SHA wins over a label even when both are present, and a SHA shorter than 8 characters
        // is kept whole.
        return sha?.take(8) ?: label
    }

    private fun countLines(text: String?): Int {
        if (text == null) return 0
        // Empty pieces, such as the one after a trailing newline, are not counted, so "x\n\ny\n"
        // gives 2.
        return text.split('\n').count { it.isNotEmpty() }
    }

    // The path returned by the cache becomes the export's path.
    private fun storeBundle(
        bundle: PresentationBundle,
        html: ByteArray,
    ): Path = bundleStore.save(cacheKey(bundle), html)
}
