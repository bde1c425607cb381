/*
 * Converts media attachments into message content through the controller's analyzer, with the raw
 * flag set by the configured AI provider.
 */
package review

import com.altatix.ai.AiSettings
import com.altatix.client.request.MediaAttachment
import dev.langchain4j.data.message.Content

internal class RunAttachments(
    private val controller: ReviewController,
) {
    public suspend fun runAttachments(attachments: List<MediaAttachment>): List<Content> {
        // The flag is true only when the current config's provider is in AiSettings.CLIS.
        val includeRaw = AiSettings.CLIS.contains(controller.currentState.current().aiConfig().provider)
        return controller.analyzer.toContents(attachments, includeRaw)
    }
}
