/*
 * Returns the ByteArray that IosSimulatorBridge.captureScreenshot gives for one id, suspending
 * until it arrives.
 */
package app.routes

import com.altatix.cli.review.IosSimulatorBridge

internal class SimulatorBytesQuery(
    private val receiver: IosSimulatorBridge,
) {
    suspend fun captureSimulatorBytes(
        id: String,
    ): ByteArray = receiver.captureScreenshot(id)
}
