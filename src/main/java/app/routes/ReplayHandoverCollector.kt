/*
 * Syncs each replay handover to the session's event bus, with a fallback sync through the agent
 * replay when the first one returns false.
 */
package app.routes

import com.altatix.agentreplay.ReplayHandover

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

class ReplayHandoverCollector(private val session: ReviewSession) : FlowCollector<ReplayHandover> {
    override suspend fun emit(value: ReplayHandover) = handleHandover(value)

    private suspend fun handleHandover(handover: ReplayHandover) {
        try {
            val synced = session.eventBus.sync(
                handover.agentTab,
                handover.sessionId,
                handover.steps,
            )
            // A true result ends handling with no fallback.
            if (synced) {
                return
            }

            val setup = session.agentReplay.setupReplay()
            // Without alwaysConnect, handling stops here after the failed sync.
            setup.takeIf { it.alwaysConnect } ?: return

            // The fallback sync also passes the recording title and model, which the first call
            // omits.
            val replay = session.agentReplay.handoverFor(handover.recording.id)
            session.eventBus.sync(
                replay.agentTab,
                replay.sessionId,
                replay.recording.title,
                replay.model,
                replay.steps,
            )
        } catch (error: Throwable) {
            // failures are dropped; a cancelled coroutine still stops here
            if (error is CancellationException) {
                // This throws only if this coroutine is itself no longer active, so a cancellation
                // exception raised while it is still active is dropped like any other failure.
                currentCoroutineContext().ensureActive()
            }
        }
    }
}
