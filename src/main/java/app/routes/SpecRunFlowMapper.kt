package app.routes

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import kotlinx.coroutines.flow.Flow

internal class SpecRunFlowMapper(
    private val receiver: SpecRunner,
) {
    /**
     * Not suspending; it hands back receiver.streamSpecEvents(run) and does no collecting itself.
     */
    fun toEventFlow(
        run: SpecRun,
    ): Flow<SpecEvent> = receiver.streamSpecEvents(run)
}
