/*
 * Uses parameterName to pick a string from the call's parameters, passes it to store.fetch, and
 * responds with that result.
 */
package app.routes

import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

class EvidenceFetchHandler(
  private val store: EvidenceStore,
  private val parameterName: (Parameters) -> String
) {
  suspend fun handle(context: RoutingContext) {
    context.call.respondResult(store.fetch(parameterName(context.call.parameters)))
  }
}
