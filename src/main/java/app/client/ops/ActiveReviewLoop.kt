package app.client.ops

import com.altatix.client.response.ActiveReviewResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.conflate

/**
 * Polling loop behind the active reviews stream: emits the current list right away,
 * then again for every conflated tick of [ticks], pausing 250 ms after each emission.
 */
internal suspend fun FlowCollector<List<ActiveReviewResponse>>.runCollect(
  ticks: Flow<Long>,
  screen: LiveScreen,
) {
  // The first snapshot goes out before any tick, so subscribers never wait for one.
  emit(screen.activeReviews())
  // Conflation keeps only the latest tick during each 250 ms pause, so a burst of ticks causes one
  // refresh.
  ticks.conflate().collect(ThrottledCollector(this, screen))
}

private class ThrottledCollector(
  private val collector: FlowCollector<List<ActiveReviewResponse>>,
  private val screen: LiveScreen,
) : FlowCollector<Long> {
  override suspend fun emit(value: Long) {
    collector.emit(screen.activeReviews())
    delay(250)
  }
}
