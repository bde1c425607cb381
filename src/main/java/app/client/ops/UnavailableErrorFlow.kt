package app.client.ops

import kotlinx.coroutines.flow.FlowCollector

/** Emits a single `error` message when the live screen is unsupported on this host. */
internal suspend fun FlowCollector<Message>.runError(screen: LiveScreen) {
  // Emits once and returns, so the flow completes after this message.
  emit(screen.message("error", "message" to "iOS Simulator live screen is unavailable on this machine."))
}
