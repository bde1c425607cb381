package app.routes

import com.altatix.livewire.net.TrafficReading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Subscribes to the [TrafficSink] for live counts, samples once a second only while the count
 * is above zero, and publishes the resulting [TrafficReading] to the same sink.
 */
class TrafficMonitor(
    private val sink: TrafficSink,
    private val source: TrafficSource,
    private val reader: TrafficReader = TrafficReader(SystemTrafficProbe(), DefaultFlowScanner),
    private val enabled: Boolean = SystemTrafficProbe().available
) {
    fun start(scope: CoroutineScope): Job = scope.launch {
        // When disabled, the job completes at once and never subscribes to the sink's counts.
        if (!enabled) return@launch
        // Only (re)start the sampling loop while the count is above zero; collectLatest
        // cancels it as soon as the count falls back to zero. Sampling runs on IO.
        sink.counts().map { it > 0 }.distinctUntilChanged().collectLatest { attached ->
            if (!attached) return@collectLatest
            // Reset on every rise above zero, so each sampling run starts from a fresh reader.
            reader.reset()
            while (true) {
                // runInterruptible lets collectLatest's cancellation interrupt a blocking publish
                // instead of waiting for it.
                runInterruptible(Dispatchers.IO) { publish() }
                // The first reading is published immediately; each period is publish time plus one
                // second.
                delay(1000)
            }
        }
    }

    fun publish() {
        val current = source.current().value
        val reading = reader.read(current, sink.snapshot())
        sink.write(reading.peers, reading.wires, reading.flows)
    }
}
