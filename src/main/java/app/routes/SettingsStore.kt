package app.routes

import com.altatix.client.response.IdeKeymapResponse
import com.altatix.client.response.IdeProfileResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * IDE settings imported from the zips an IDE exports, kept under [root]: the keymaps they hold
 * (`<keymap name=… parent=…>` files, kept by their own names) and whole settings profiles (the
 * zip, kept under the profile's name).
 */
class SettingsStore(root: Path) {
    private val keymaps = root.resolve("keymaps")
    private val profiles = root.resolve("profiles")

    suspend fun listKeymaps(): List<IdeKeymapResponse> = runInterruptible(Dispatchers.IO) {
        filesIn(keymaps).mapNotNull { keymapOf(Files.readAllBytes(it)) }.sortedBy { it.name }
    }

    /** Keeps each keymap in [zip] and answers them; a zip with none is refused. */
    suspend fun importKeymaps(zip: Path, name: String): List<IdeKeymapResponse> = runInterruptible(Dispatchers.IO) {
        val found = entriesOf(zip, name).filterKeys { it.endsWith(".xml") }.values.mapNotNull { bytes -> keymapOf(bytes)?.let { it to bytes } }
        if (found.isEmpty()) throw IdeSettingsException(422, "$name holds no keymap.")
        Files.createDirectories(keymaps)
        found.forEach { (keymap, bytes) -> Files.write(keymaps.resolve(fileName(keymap.name) + ".xml"), bytes) }
        found.map { it.first }
    }

    suspend fun listProfiles(): List<IdeProfileResponse> = runInterruptible(Dispatchers.IO) {
        filesIn(profiles).map { IdeProfileResponse(it.name.removeSuffix(".zip"), entriesOf(it, it.name).keys.sorted()) }.sortedBy { it.name }
    }

    /** Keeps [zip] as the profile [name] (without ".zip"), in place of one so named. */
    suspend fun importProfile(zip: Path, name: String): IdeProfileResponse = runInterruptible(Dispatchers.IO) {
        val files = entriesOf(zip, name).keys.sorted()
        val kept = Files.createDirectories(profiles).resolve(fileName(name.removeSuffix(".zip")) + ".zip")
        Files.copy(zip, kept, StandardCopyOption.REPLACE_EXISTING)
        IdeProfileResponse(kept.name.removeSuffix(".zip"), files)
    }

    /** The files of [zip] by entry name; an upload that is no zip is refused. */
    private fun entriesOf(zip: Path, name: String): Map<String, ByteArray> =
        ZipInputStream(Files.newInputStream(zip)).use { input ->
            generateSequence { input.nextEntry }.filter { !it.isDirectory }.associate { it.name to input.readBytes() }
        }.ifEmpty { throw IdeSettingsException(400, "$name is not a zip of settings.") }

    /** The keymap an XML file declares, or null when it is not one. */
    private fun keymapOf(bytes: ByteArray): IdeKeymapResponse? {
        // Settings come from elsewhere: no DTDs, so no outside entities are read.
        val factory = DocumentBuilderFactory.newInstance().apply { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        val root = runCatching { factory.newDocumentBuilder().parse(bytes.inputStream()).documentElement }.getOrNull() ?: return null
        if (root.tagName != "keymap" || root.getAttribute("name").isBlank()) return null
        return IdeKeymapResponse(root.getAttribute("name"), root.getAttribute("parent").ifBlank { null }, root.getElementsByTagName("action").length)
    }

    private fun filesIn(dir: Path): List<Path> = if (dir.isDirectory()) dir.listDirectoryEntries().filter(Files::isRegularFile) else emptyList()

    // Names become file names: anything but letters, digits, dot, dash, underscore and space is replaced.
    private fun fileName(name: String): String = name.replace(Regex("[^A-Za-z0-9._ -]"), "_").trimStart('.').ifBlank { "settings" }
}
