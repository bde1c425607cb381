package com.altatix.cli.controller.run

import app.routes.SpeechService
import app.routes.receiveLimited
import app.routes.respondList
import io.ktor.http.ContentType
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Text-to-speech routes.
 *
 * GET /api/speech/voices lists the available voices; POST /api/speech/say
 * synthesizes the text in the chosen voice and responds with the WAV file.
 */
class SpeechController(private val speech: SpeechService) {

    /** POST /api/speech/say body. */
    data class Said(val voice: String, val text: String)

    /**
     * Registers both speech routes on the given route.
     */
    fun configure(route: Route) {
        route.get("/api/speech/voices") { call.respondList(speech.voices()) }

        route.post("/api/speech/say") {
            // The request body is read with a size limit.
            val said = call.receiveLimited(Said::class.java, 16000)
            val speechResult = speech.synthesize(said.voice, said.text)
            // Streams the synthesized file from local disk, labelled audio/wav rather than a type
            // inferred from its file name.
            call.respond(LocalPathContent(speechResult.file, WAV))
        }
    }

    companion object {
        /**
         * Built once and shared by every say response.
         */
        val WAV = ContentType("audio", "wav")
    }
}
