/*
 * Takes two benchmark runs from the request body, lets GoBenchmarkDiff.compare pair them up and
 * compute their deltas, and responds with one response object per delta. The body is read with a
 * limit of 5_000_000 passed to receive.
 */
package app.routes

import com.altatix.client.request.GoBenchmarkDiffRequest
import com.altatix.client.response.GoBenchmarkDeltaResponse
import com.altatix.diagnostic.go.GoBenchmarkDiff
import io.ktor.server.routing.RoutingContext

/** Compares two benchmark runs and returns the per-benchmark deltas. */
class BenchmarkDiffHandler {
    suspend fun handleBenchmarkDiff(context: RoutingContext) {
        val request = receive(context.call, GoBenchmarkDiffRequest::class.java, limit = 5_000_000)
        // The response list keeps the order that compare returns, because map preserves order.
        val deltas = GoBenchmarkDiff.compare(request.before, request.after)
        respond(
            context.call,
            deltas.map {
                // Each field is copied one to one, and the percentages and verdict are passed
                // through as compare computed them, not recomputed here.
                GoBenchmarkDeltaResponse(
                    name = it.name,
                    beforeNs = it.beforeNs,
                    afterNs = it.afterNs,
                    nsDeltaPct = it.nsDeltaPct,
                    beforeBytes = it.beforeBytes,
                    afterBytes = it.afterBytes,
                    bytesDeltaPct = it.bytesDeltaPct,
                    beforeAllocs = it.beforeAllocs,
                    afterAllocs = it.afterAllocs,
                    allocsDeltaPct = it.allocsDeltaPct,
                    verdict = it.verdict,
                )
            },
        )
    }
}
