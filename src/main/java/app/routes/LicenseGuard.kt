/*
 * Adds a call-phase interceptor that answers 402 Payment Required to /api/ requests while the
 * license gate reports invalid. Non-API paths and the listed license endpoints pass through
 * unchecked.
 */
package app.routes

import com.altatix.cli.license.LicenseGate
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.path
import io.ktor.server.response.respondText

internal val exemptPaths = setOf(
    "/api/license/status",
    "/api/license/live",
    "/api/license/login",
    "/api/license/complete",
    "/api/license/preview",
)

/** Blocks /api/ calls (except status/live/login/complete/preview) without a valid license. */
fun Application.installLicenseGuard(gate: LicenseGate) {
    intercept(ApplicationCallPipeline.ApplicationPhase.Call) {
        val path = call.request.path().decodeURLPart()
        // The path is URL-decoded and tested with or without a leading slash, so an encoded
        // spelling still matches the same prefix and exempt entries.
        if (!path.trimStart('/').startsWith("api/") || path in exemptPaths) return@intercept
        if (!gate.isValid()) {
            call.respondText("License required", status = HttpStatusCode.PaymentRequired)
            // finish() stops the pipeline, so no route handler runs after the 402 reply.
            finish()
        }
    }
}
