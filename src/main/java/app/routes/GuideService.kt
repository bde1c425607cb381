package app.routes

import com.altatix.guide.GuideRequest
import dev.langchain4j.model.chat.ChatModel

/** The feature guide's answer: the feature asked about and the model's text. */
data class GuideAnswer(val feature: String?, val answer: String)

/** Answers questions about the app's [features] through [model]. */
class GuideService(private val model: ChatModel, val features: List<String>) {
    fun requestGuide(request: GuideRequest): GuideAnswer {
        if (request.feature != null && request.feature !in features) throw AgentException("GUIDE_FEATURE_UNKNOWN", "There is no feature ${request.feature}.")
        return GuideAnswer(request.feature, model.chat("Explain the feature ${request.feature ?: features.joinToString(", ")}: ${request.question}"))
    }
}
