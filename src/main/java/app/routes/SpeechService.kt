package app.routes

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A voice espeak-ng speaks in: its language code (what `say` takes), name and gender. */
data class Voice(val id: String, val name: String, val gender: String)

/** A spoken text, as a WAV file. */
class Spoken(val file: Path)

/** Text to speech with espeak-ng; the WAV files go to [dir]. */
class SpeechService(private val dir: Path) {
    suspend fun voices(): List<Voice> = runInterruptible(Dispatchers.IO) {
        // `espeak-ng --voices` prints a header, then: priority, language, age/gender, name, file.
        run(listOf(espeak(), "--voices"), null).lines().drop(1).mapNotNull { line ->
            val cells = line.trim().split(Regex("\\s+"))
            if (cells.size < 5) null else Voice(cells[1], cells[3].replace('_', ' '), cells[2].substringAfter('/'))
        }
    }

    /** Says [text] in [voice] (an id from [voices]) into a new WAV file. */
    suspend fun synthesize(voice: String, text: String): Spoken {
        if (text.isBlank()) throw HttpException(400, "There is no text to say.")
        if (voices().none { it.id == voice }) throw HttpException(400, "There is no voice $voice.")
        return runInterruptible(Dispatchers.IO) {
            val file = Files.createDirectories(dir).resolve("${UUID.randomUUID()}.wav")
            run(listOf(espeak(), "-v", voice, "-w", file.toString(), "--stdin"), text)
            Spoken(file)
        }
    }

    private fun espeak(): String =
        ToolPaths.find("espeak-ng")?.toString() ?: throw HttpException(503, "espeak-ng is not installed: apt-get install espeak-ng")

    private fun run(command: List<String>, input: String?): String {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        process.outputStream.use { out -> input?.let { out.write(it.toByteArray()) } }
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroy()
            throw HttpException(502, "espeak-ng failed: ${output.lines().firstOrNull().orEmpty()}")
        }
        return output
    }
}
