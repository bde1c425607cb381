package app.routes

import com.altatix.client.response.ReachCountsResponse
import com.altatix.client.response.ReachFileCount
import com.altatix.client.response.ReachFileResponse
import com.altatix.client.response.ReachStep
import com.altatix.client.response.ReachSymbolResponse
import com.altatix.reachability.Reach
import com.altatix.reachability.ReachVerdict
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * The reachability routes: the verdicts in one file, per-file verdict counts, and one declaration's verdict,
 * all read from the index `ReachService` loads.
 */
class ReachRoutes(private val service: ReachService) {

    fun registerRoutes(route: Route) {
        // Every judged declaration in one file; empty when nothing is indexed yet.
        route.get("/api/reach/file") {
            val path = call.parameter("path")
            // A blank path is rejected with 400 before the index is loaded.
            if (path.isBlank()) throw HttpStatusException(400, "path is required")

            val index = service.loadIndex()
            // When the index is null, orEmpty yields an empty list, so the lambda never runs and
            // index!! is only evaluated with a loaded index.
            val symbols = index?.verdicts(path).orEmpty().map { it.toResponse(index!!) }
            // indexed lets a client tell apart an empty symbols list caused by no index from a
            // file with no verdicts.
            call.respondJson(ReachFileResponse(path = path, indexed = index != null, symbols = symbols))
        }

        // Per-file counts of reached, maybe and not-reached verdicts, files in sorted order.
        route.get("/api/reach/counts") {
            val index = service.loadIndex()
            // Sorting keeps the file order the same across calls; as above, the map body runs only
            // when index is non-null.
            val counts = index?.paths().orEmpty().sorted().map { path ->
                val verdicts = index!!.verdicts(path)
                ReachFileCount(
                    path = path,
                    reached = verdicts.count { it.reach == Reach.REACHED },
                    maybe = verdicts.count { it.reach == Reach.MAYBE },
                    notReached = verdicts.count { it.reach == Reach.NOT_REACHED },
                )
            }
            call.respondJson(ReachCountsResponse(indexed = index != null, counts = counts))
        }

        // One declaration's verdict, looked up by id in the index.
        route.get("/api/reach/symbol") {
            // Unlike the two routes above, a missing index is a 404 here rather than a response
            // with indexed = false.
            val index = service.loadIndex()
                ?: throw HttpStatusException(404, "No folder is indexed yet.")
            val verdict = index.verdict(call.parameter("id"))
                ?: throw HttpStatusException(404, "That declaration is not judged.")
            call.respondJson(verdict.toResponse(index))
        }
    }

    /** Shape one verdict for the wire, resolving each `via` id into a step; ids without a verdict are skipped. */
    private fun ReachVerdict.toResponse(index: ReachIndex): ReachSymbolResponse = ReachSymbolResponse(
        id = symbol.id,
        name = symbol.name,
        qualified = symbol.qualified,
        kind = symbol.kind,
        startLine = symbol.startLine,
        endLine = symbol.endLine,
        reach = reach.id,
        reason = reason,
        entryId = entry?.id,
        via = via.mapNotNull { id ->
            index.verdict(id)?.symbol?.let { ReachStep(it.id, it.qualified, it.path, it.startLine) }
        },
    )
}
