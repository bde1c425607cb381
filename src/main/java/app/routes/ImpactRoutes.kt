/*
 * Serves two GET endpoints that ask ImpactManager for change impact and turn its results into
 * response objects. The symbol route checks the id, looks it up, and answers 404 when the manager
 * returns null. The range route needs a base, fills in a default head, and adds a semantic
 * classification for each changed file. Private extension mappers copy the domain fields across
 * and send each kind as its id.
 */
package app.routes

import com.altatix.client.response.ChangeImpactResponse
import com.altatix.client.response.ImpactEntryResponse
import com.altatix.client.response.ImpactSymbolResponse
import com.altatix.client.response.RangeImpactResponse
import com.altatix.client.response.SemanticFileResponse
import com.altatix.impact.ImpactManager
import com.altatix.impact.ImpactResult
import com.altatix.impact.ImpactSymbol
import com.altatix.impact.ReachedEntry
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/** Change impact routes: the seeds, callers, routes, jobs and tests a symbol or a commit range reaches. */
class ImpactRoutes(private val manager: ImpactManager) {

    /**
     * Because this is a member extension, a caller needs an ImpactRoutes receiver and a Route
     * receiver at once, for example with(impactRoutes) { route.registerRoutes() }.
     */
    fun Route.registerRoutes() {
        // Impact of a single indexed symbol.
        get("/api/impact/symbol") {
            val symbolId = call.queryParam("id")
            if (symbolId.isBlank()) throw HttpStatusException(400, "id is required")
            // A blank id has already been rejected with 400, so a 404 here means only that the
            // manager returned null for a non-blank id.
            val result = manager.symbolImpact(symbolId)
                ?: throw HttpStatusException(
                    404,
                    "That symbol is not in the index."
                )
            call.respondJson(result.toResponse())
        }

        // Whole-range impact plus each changed file's semantic classification; head defaults to the worktree.
        get("/api/impact/range") {
            val base = call.queryParam("base")
            if (base.isBlank()) throw HttpStatusException(400, "base is required")
            // A blank head becomes the literal "WORKTREE", so base=main with no head analyzes
            // main..WORKTREE. The response echoes result.base and result.head, not the request
            // values.
            val head = call.queryParam("head").ifBlank { "WORKTREE" }
            val result = manager.rangeImpact(base, head)
                ?: throw HttpStatusException(
                    404,
                    "Could not analyze range $base..$head."
                )

            // Each diff is classified once. Output order follows fileDiffs.
            val files = result.fileDiffs.map { (path, diff) ->
                val c = diff.classify()
                SemanticFileResponse(path, c.kind.id, c.label, c.foldable)
            }
            call.respondJson(
                RangeImpactResponse(
                    base = result.base,
                    head = result.head,
                    changedFiles = result.changedFiles,
                    impact = result.impact.toResponse(),
                    files = files,
                )
            )
        }
    }

    /**
     * Each of the five lists is mapped one element at a time, so lengths and order are kept.
     */
    private fun ImpactResult.toResponse() = ChangeImpactResponse(
        seeds = seeds.map { it.toResponse() },
        callers = callers.map { it.toResponse() },
        routes = routes.map { it.toResponse() },
        jobs = jobs.map { it.toResponse() },
        tests = tests.map { it.toResponse() },
    )

    private fun ImpactSymbol.toResponse() = ImpactSymbolResponse(
        id = id, name = name, qualified = qualified, file = file, line = line,
        hops = hops, viaBoundary = viaBoundary,
    )

    /**
     * Beyond the symbol mapping's fields, this also carries kind as its id, plus why and via.
     */
    private fun ReachedEntry.toResponse() = ImpactEntryResponse(
        id = id, name = name, qualified = qualified, kind = kind.id, why = why,
        file = file, line = line, hops = hops, via = via, viaBoundary = viaBoundary,
    )
}
