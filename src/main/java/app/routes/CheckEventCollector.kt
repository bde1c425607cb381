package app.routes

import com.altatix.findbugs.CheckEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Collector that records the latest run-state event it sees. */
internal class CheckEventCollector(
    private val found: Ref.ObjectRef<CheckEvent?>
) : FlowCollector<CheckEvent> {

    override suspend fun emit(value: CheckEvent) {
        // Only run-state events overwrite, so the ref holds the last one; otherwise it is
        // unchanged.
        if (FindBugsTools.runStateTypes.contains(value.type)) found.element = value
    }
}
