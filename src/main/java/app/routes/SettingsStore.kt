package app.routes

import com.altatix.client.response.IdeImportResponse
import com.altatix.client.response.IdeKeymapResponse
import com.altatix.client.response.IdeProfileResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * IDE settings imported from the zips an IDE exports, kept under [root]: the keymaps
 * (`<keymap name=… parent=…>` files, by their own names) and whole settings profiles (every file
 * the zip holds, under the profile's name).
 */
class SettingsStore(private val root: Path) {
    private val keymaps = root.resolve("keymaps")
    private val profiles = root.resolve("profiles")

    suspend fun listKeymaps(): List<IdeKeymapResponse> = runInterruptible(Dispatchers.IO) {
        filesIn(keymaps).mapNotNull { keymapOf(Files.readAllBytes(it)) }.sortedBy { it.name }
    }

    /** Keeps each keymap in [zip]; a zip with none is refused. */
    suspend fun importKeymaps(zip: Path, name: String): IdeImportResponse = runInterruptible(Dispatchers.IO) {
        val found = entriesOf(zip, name).filterKeys { it.endsWith(".xml") }.values.mapNotNull { bytes -> keymapOf(bytes)?.let { it to bytes } }
        if (found.isEmpty()) throw IdeSettingsException(422, "$name holds no keymap.")
        Files.createDirectories(keymaps)
        found.forEach { (keymap, bytes) -> Files.write(keymaps.resolve(fileName(keymap.name) + ".xml"), bytes) }
        IdeImportResponse(name, found.map { it.first.name })
    }

    suspend fun listProfiles(): List<IdeProfileResponse> = runInterruptible(Dispatchers.IO) {
        if (!profiles.isDirectory()) return@runInterruptible emptyList()
        profiles.listDirectoryEntries().filter { it.isDirectory() }.sortedBy { it.name }.map { dir ->
            IdeProfileResponse(dir.name, Files.walk(dir).use { all -> all.filter(Files::isRegularFile).map { dir.relativize(it).toString().replace('\\', '/') }.toList() }.sorted())
        }
    }

    /** Keeps every file of [zip] as the profile [name] (without ".zip"), in place of one so named. */
    @OptIn(ExperimentalPathApi::class)
    suspend fun importProfile(zip: Path, name: String): IdeImportResponse = runInterruptible(Dispatchers.IO) {
        val entries = entriesOf(zip, name)
        val dir = profiles.resolve(fileName(name.removeSuffix(".zip")))
        if (dir.isDirectory()) dir.deleteRecursively()
        entries.forEach { (entry, bytes) ->
            val file = dir.resolve(entry).normalize()
            // An entry named with ".." would be written outside the profile's folder.
            if (file.startsWith(dir)) Files.write(Files.createDirectories(file.parent).resolve(file.name), bytes)
        }
        IdeImportResponse(dir.name, entries.keys.sorted())
    }

    /** The files of [zip] by entry name; an upload that is no zip is refused. */
    private fun entriesOf(zip: Path, name: String): Map<String, ByteArray> {
        val entries = ZipInputStream(Files.newInputStream(zip)).use { input ->
            generateSequence { input.nextEntry }.filter { !it.isDirectory }.associate { it.name to input.readBytes() }
        }
        if (entries.isEmpty()) throw IdeSettingsException(400, "$name is not a zip of settings.")
        return entries
    }

    /** The keymap an XML file declares, or null when it is not one. */
    private fun keymapOf(bytes: ByteArray): IdeKeymapResponse? {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Settings come from elsewhere: no DTDs, so no outside entities are read.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        }
        val root = runCatching { factory.newDocumentBuilder().parse(bytes.inputStream()).documentElement }.getOrNull() ?: return null
        if (root.tagName != "keymap" || root.getAttribute("name").isBlank()) return null
        return IdeKeymapResponse(root.getAttribute("name"), root.getAttribute("parent").ifBlank { null }, root.getElementsByTagName("action").length)
    }

    private fun filesIn(dir: Path): List<Path> = if (dir.isDirectory()) dir.listDirectoryEntries().filter(Files::isRegularFile) else emptyList()

    // Names become file names: anything but letters, digits, dot, dash, underscore and space is replaced.
    private fun fileName(name: String): String = name.replace(Regex("[^A-Za-z0-9._ -]"), "_").trimStart('.').ifBlank { "settings" }
}
