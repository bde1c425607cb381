/*
 * Uses parameterName to pick a string from the call's parameters, looks it up with
 * store.getRecording, and responds with that result.
 */
package app.routes

import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

class EvidenceRecordHandler(
  private val store: EvidenceStore,
  private val parameterName: (Parameters) -> String
) {
  suspend fun handle(context: RoutingContext) {
    context.call.respondResult(store.getRecording(parameterName(context.call.parameters)))
  }
}
