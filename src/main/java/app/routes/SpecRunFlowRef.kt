package app.routes

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import kotlinx.coroutines.flow.Flow

/**
 * Behaves like SpecRunEventRef and returns the runner's flow without any change.
 */
internal class SpecRunFlowRef(private val target: SpecRunner) : (SpecRun) -> Flow<SpecEvent> {
    override fun invoke(p1: SpecRun) = target.streamSpecEvents(p1)

    /**
     * Exposes the runner's stream as a per-run SpecEvent stream.
     */
    fun specEvents(run: SpecRun): Flow<SpecEvent> = target.streamSpecEvents(run)
}
