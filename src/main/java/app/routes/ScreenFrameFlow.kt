/*
 * Returns TestChatService.frames for an id; the Flow is handed back without being collected here.
 */
package app.routes

import com.altatix.automator.spec.ScreenFrame
import kotlinx.coroutines.flow.Flow

internal class ScreenFrameFlow(
    private val receiver: TestChatService,
) {
    fun screenFrameFlow(
        id: String,
    ): Flow<ScreenFrame> = receiver.frames(id)
}
