/*
 * Asks the speech routes for their voice list and has a sentence spoken in en-us. The reply is
 * checked for a WAV content type and a RIFF header at the start. An unknown voice or text that is
 * only whitespace must be answered with 400.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.server.testing.testApplication
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** espeak-ng's voices, and a sentence said into a WAV. */
class SpeechRoutesTest {
    @TempDir lateinit var dataDir: Path

    @Test
    fun `voices are listed and a sentence is said into a WAV, in a voice that exists`() = testApplication {
        installRoutes(appServer(dataDir))
        val voices = Json.mapper.readTree(client.get("/api/speech/voices").bodyAsText())
        assertTrue(voices.any { it["id"].asString() == "en-us" })
        val said = client.post("/api/speech/say") { setBody(Json.write(mapOf("voice" to "en-us", "text" to "Your order is on its way."))) }
        assertEquals("audio/wav", said.headers["Content-Type"])
        // WAV files begin with the four ASCII bytes RIFF.
        assertEquals("RIFF", String(said.readRawBytes().copyOfRange(0, 4)))
        assertEquals(400, client.post("/api/speech/say") { setBody(Json.write(mapOf("voice" to "klingon", "text" to "Qapla"))) }.status.value)
        // Text that is only whitespace counts as empty and is refused.
        assertEquals(400, client.post("/api/speech/say") { setBody(Json.write(mapOf("voice" to "en-us", "text" to " "))) }.status.value)
    }
}
