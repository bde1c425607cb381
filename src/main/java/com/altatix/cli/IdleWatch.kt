package com.altatix.cli

import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

/**
 * Tracks in-flight work and restarts a quiet-time clock whenever activity changes or the `isBusy` flow
 * passed to [awaitIdle] changes. [awaitIdle] returns once nothing is open, nothing is busy and `timeout`
 * has passed without a change.
 */
class IdleWatch private constructor(private val timeout: Duration) {

  /**
   * changes makes every mark a new value, so StateFlow emits it even when open ends where it was,
   * and the quiet clock restarts.
   */
  private data class Activity(val open: Int, val changes: Long)

  private val activity = MutableStateFlow(Activity(open = 0, changes = 0L))

  fun markOpen() {
    activity.update { Activity(it.open + 1, it.changes + 1) }
  }

  fun markClosed() {
    activity.update { Activity(it.open - 1, it.changes + 1) }
  }

  suspend fun <T> runTracked(block: suspend () -> T): T {
    markOpen()
    return try {
      block()
    } finally {
      // Runs even when block throws or is cancelled, so open cannot stay above zero.
      markClosed()
    }
  }

  suspend fun awaitIdle(isBusy: Flow<Boolean>) {
    combine(activity, isBusy) { act, busy -> act.open == 0 && !busy }
      .transformLatest { idle ->
        if (idle) {
          // Any new activity or busy value cancels this delay, restarting the quiet clock.
          delay(timeout)
          emit(Unit)
        }
      }
      .first()
  }

  companion object {
    fun create(timeout: Duration): IdleWatch = IdleWatch(timeout)
  }
}
