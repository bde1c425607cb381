package app.client.ops

import app.routes.ArtifactStore
import com.altatix.client.Json
import java.nio.file.Files

/**
 * The visual pairs of a review range: `pairs.json` in its artifact folder, a list of the before and
 * after screenshots filed beside it.
 */
object PairManifest {
    const val FILE = "pairs.json"

    /** One pair's pictures, by file name in the same folder; a pair taken without a base has no "before". */
    data class Entry(val beforeFile: String? = null, val afterFile: String? = null)

    /** The pairs filed under [key]; none when there is no manifest or it cannot be read. */
    fun read(store: ArtifactStore, key: String): List<Entry> {
        val file = store.list(key).firstOrNull { it.fileName.toString() == FILE } ?: return emptyList()
        return runCatching { Json.mapper.readValue(Files.readString(file), Array<Entry>::class.java).toList() }.getOrDefault(emptyList())
    }
}
