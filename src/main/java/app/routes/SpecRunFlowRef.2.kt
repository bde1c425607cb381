package app.routes

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import kotlinx.coroutines.flow.Flow

/**
 * Exposes a SpecRunner's execute as a per-run SpecEvent stream.
 */
internal class SpecRunFlowRef(private val receiver: SpecRunner) {
    fun specEvents(run: SpecRun): Flow<SpecEvent> = receiver.execute(run)
}
