package app.client.ops

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Streams the values of [source], each mapped to a message by [ProgressMapper].
 */
class ReviewMessageFlow(
  private val source: Flow<Any?>,
  private val screen: LiveScreen,
) : Flow<Message> {
  override suspend fun collect(collector: FlowCollector<Message>) {
    // Each collection builds its own ProgressMapper, so concurrent collectors never share one.
    source.collect(ProgressMapper(collector, screen))
  }
}
