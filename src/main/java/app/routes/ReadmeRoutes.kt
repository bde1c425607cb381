package app.routes

import com.altatix.client.readme.DiagramFix
import com.altatix.client.readme.ReadmeClaims
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * The codemap README routes: verifying posted README claims and applying a posted diagram fix.
 */
class ReadmeRoutes(
    private val verifier: ReadmeVerifier,
    private val diagramFixer: DiagramFixer,
) {

    fun registerRoutes(route: Route) {
        // Verifies the posted README claims and answers with the verifier's result.
        route.post("/api/codemap/readme/verify") {
            // The body is parsed as ReadmeClaims before the verifier runs; both routes pass
            // receiveJson the same 2_000_000 argument.
            val request = call.receiveJson(ReadmeClaims::class.java, 2_000_000)
            call.respondJson(verifier.verify(request))
        }

        // Applies the posted diagram fix and answers with the fixer's result.
        route.post("/api/codemap/readme/fix-diagram") {
            val request = call.receiveJson(DiagramFix::class.java, 2_000_000)
            call.respondJson(diagramFixer.fix(request))
        }
    }
}
