/*
 * Turns each numeric value into a JSON capture frame carrying the revision as a string, and
 * forwards it downstream.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

internal class RevisionFrameMapper<T>(private val collector: FlowCollector<SseEvent.BinaryFrame>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-Number value throws ClassCastException, and fractions truncate, e.g. 3.9 becomes
        // 3.
        val revision = (value as Number).toLong()
        // Wire shape: `{"type":"capture","revision":"<n>"}`.
        val payload = ("""{"type":"capture","revision":"$revision"}""")
            .encodeToByteArray()
        collector.emit(SseEvent.BinaryFrame(payload))
    }
}
