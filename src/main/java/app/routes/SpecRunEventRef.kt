/*
 * Maps each SpecRun to the Flow of SpecEvents that the runner's streamSpecEvents produces for it.
 */
package app.routes

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import kotlinx.coroutines.flow.Flow

internal class SpecRunEventRef(private val target: SpecRunner) : (SpecRun) -> Flow<SpecEvent> {
    override fun invoke(p1: SpecRun) = target.streamSpecEvents(p1)
}
