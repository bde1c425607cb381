/*
 * Exposes the desktop license and sharing settings over HTTP and a WebSocket, with each handler
 * delegating to the shared LicenseGate and replying through ResponseWriter. Sign-in takes two
 * calls: login obtains a URL from the gate and opens it in the browser, then complete hands the
 * returned code and challenge back to the gate while a progress task reports the outcome. Every
 * sharing toggle validates its JSON body, calls the gate's setter and answers with the gate's
 * current values rather than echoing the request.
 */
package app.routes

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.altatix.license.DesktopFeature
import com.altatix.license.ReviewScoreShare
import com.altatix.notification.Work
import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.net.URI
import kotlinx.coroutines.flow.map
import tools.jackson.databind.JsonNode

/**
 * The profile id is passed only to startSignIn, and the progress tracker is used only by the
 * complete route.
 */
class LicenseRoutes(
    private val licenseGate: LicenseGate,
    private val profileId: Int,
    private val taskReporter: ProgressTracker,
) {
    /**
     * The routes are added to the given Route each time this is called, and the preview route
     * depends on gate state read at that moment.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/license/status") {
            ResponseWriter.respond(call, licenseGate.currentStatus())
        }
        route.get("/api/license/usage-sharing") {
            ResponseWriter.respond(
                call,
                mapOf("available" to licenseGate.isDesktopReady(), "enabled" to licenseGate.hasInstalledLicense()),
            )
        }
        route.post("/api/license/usage-sharing") {
            val body = ResponseWriter.receive(call, 256)
            // takeIf(isBoolean) makes the value a strict JSON boolean, so a missing field, the
            // string "true" or the number 1 all end in a 400.
            val enabled =
                body.get("enabled")?.takeIf(JsonNode::isBoolean)?.booleanValue()
                    ?: throw HttpException(400, "Choose whether to share desktop usage.")
            // The gate signals rejected input with IllegalArgumentException, which becomes a 400
            // carrying its message or the fallback text.
            try {
                licenseGate.setDesktopUsageSharing(enabled)
            } catch (error: IllegalArgumentException) {
                throw HttpException(400, error.message ?: "Invalid login")
            }
            // The reply is read back from the gate after the setter, so "enabled" here is
            // hasInstalledLicense() and not the value just sent.
            ResponseWriter.respond(
                call,
                mapOf("available" to licenseGate.isDesktopReady(), "enabled" to licenseGate.hasInstalledLicense()),
            )
        }
        route.get("/api/codereview/health/share/consent") {
            ResponseWriter.respond(call, mapOf("enabled" to licenseGate.isReviewScoreSharing()))
        }
        route.post("/api/codereview/health/share/consent") {
            val body = ResponseWriter.receive(call, 256)
            val enabled =
                body.get("enabled")?.takeIf(JsonNode::isBoolean)?.booleanValue()
                    ?: throw HttpException(400, "Choose whether to share review scores.")
            try {
                licenseGate.setReviewScoreSharing(enabled)
            } catch (error: IllegalArgumentException) {
                throw HttpException(400, error.message ?: "Invalid login")
            }
            ResponseWriter.respond(call, mapOf("enabled" to licenseGate.isReviewScoreSharing()))
        }
        route.post("/api/codereview/health/share") {
            val share = ResponseWriter.receive(call, ReviewScoreShare::class.java)
            val sentAt =
                try {
                    licenseGate.postReviewScores(share)
                } catch (error: IllegalArgumentException) {
                    throw HttpException(400, error.message ?: "Invalid login")
                }
            ResponseWriter.respond(call, mapOf("sentAt" to sentAt))
        }
        route.post("/api/license/feature-click") {
            val body = ResponseWriter.receive(call, 256)
            // A missing feature field reaches parse as empty text, and any null result from parse
            // is answered with 400.
            val feature =
                body.get("feature")?.asString().orEmpty().let(DesktopFeature.Companion::parse)
                    ?: throw HttpException(400, "Unknown desktop feature.")
            licenseGate.recordFeature(feature)
            ResponseWriter.respond(call, true)
        }
        route.webSocketRoute("/api/license/live") {
            licenseGate.currentStatus()
            // Each status emitted by statusFlow is serialized into a binary frame tagged with type
            // "license".
            val updates =
                licenseGate.statusFlow.map { status ->
                    BinaryFrame(Json.write(mapOf("type" to "license", "status" to status)))
                }
            // The pump is started before it is awaited, so updates flow for as long as the awaited
            // pump runs.
            startPump(updates)
            awaitPump()
        }
        // This check runs once at registration, so the preview route exists only if the gate
        // reported a development launch at that point.
        if (licenseGate.isDevelopmentLaunch()) {
            route.post("/api/license/preview") {
                val body = ResponseWriter.receive(call, 256)
                val mode =
                    body.get("enabled")?.takeIf(JsonNode::isBoolean)?.booleanValue()
                        ?: throw HttpException(400, "Choose a login mode")
                ResponseWriter.respond(call, licenseGate.setLoginTestEnabled(mode))
            }
        }
        route.get("/api/license/picture") {
            val picture = licenseGate.loadPicture() ?: throw HttpException(404, "No picture")
            // The picture may be cached by the client for 86400 seconds (one day) but not by
            // shared caches.
            call.response.header("Cache-Control", "private, max-age=86400")
            call.respondBytes(
                bytes = picture.bytes,
                contentType = ContentType.parse(picture.mimeType),
            )
        }
        route.post("/api/license/login") {
            val body = ResponseWriter.receive(call, 256)
            val url =
                try {
                    // signup defaults to false when the field is absent.
                    licenseGate.startSignIn(profileId, body.get("signup")?.asBoolean() ?: false)
                } catch (error: IllegalArgumentException) {
                    throw HttpException(400, error.message ?: "Invalid login")
                }
            // The URL is both opened locally and returned, so the client can show or reuse it.
            BrowserOpenRoutes.openUri(URI(url))
            ResponseWriter.respond(call, mapOf("url" to url))
        }
        route.post("/api/license/complete") {
            val body = ResponseWriter.receive(call, 1024)
            // The progress task starts before sign-in, so every path below must either complete or
            // fail it.
            val handle = taskReporter.begin(Work("license-login", "Subscription check"))
            try {
                val status =
                    try {
                        licenseGate.completeSignIn(
                            body.get("code")?.asString().orEmpty(),
                            body.get("challenge")?.asString().orEmpty(),
                        )
                    } catch (error: IllegalArgumentException) {
                        throw HttpException(400, error.message ?: "Invalid login")
                    }
                // A status that the gate reports as not valid still yields a normal response, with
                // the task failed using the status message.
                if (status.valid) handle.complete() else handle.fail(status.message)
                ResponseWriter.respond(call, status)
            } catch (error: Exception) {
                handle.fail("Sign-in could not finish.")
                throw error
            }
        }
    }
}
