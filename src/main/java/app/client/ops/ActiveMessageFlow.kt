/*
 * Turns each review list from a source flow into one `active` message built by the live screen.
 * The source runs only while this flow is being collected.
 */
package app.client.ops

import com.altatix.client.response.ActiveReviewResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Streams the active reviews as one `active` message per snapshot emitted by [source].
 */
class ActiveMessageFlow(
  private val source: Flow<List<ActiveReviewResponse>>,
  private val screen: LiveScreen,
) : Flow<Message> {
  override suspend fun collect(collector: FlowCollector<Message>) {
    // Each list goes straight to the downstream collector, one message per list.
    source.collect(ActiveMessageCollector(collector, screen))
  }
}

private class ActiveMessageCollector(
  private val collector: FlowCollector<Message>,
  private val screen: LiveScreen,
) : FlowCollector<List<ActiveReviewResponse>> {
  override suspend fun emit(value: List<ActiveReviewResponse>) {
    // The whole list is placed under the "items" key.
    collector.emit(screen.message("active", "items" to value))
  }
}
