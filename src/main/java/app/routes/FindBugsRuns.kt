package app.routes

import com.altatix.client.Json
import com.altatix.findbugs.run.RunEvidence
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.type.TypeReference

/** The JSON files of the Find Bugs directory: one per folder tested, named by a hash of its path. */
internal object FindBugsFiles {
    fun folderKey(folder: Path): String =
        MessageDigest.getInstance("SHA-256").digest(folder.toString().toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }

    fun <T> read(file: Path, type: TypeReference<T>): T? =
        if (Files.isRegularFile(file)) Json.mapper.readValue(file.toFile(), type) else null

    /** Writes beside the file and moves it in, so a reader never sees half a document. */
    fun write(file: Path, value: Any) {
        Files.createDirectories(file.parent)
        val temp = Files.createTempFile(file.parent, file.fileName.toString(), ".tmp")
        Files.writeString(temp, Json.write(value))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

/** The runs kept under `<dir>/runs/<id>`: the evidence of each, with its log and pictures beside it. */
class FindBugsRuns(private val dir: Path) {
    private val runs = dir.resolve("runs")

    /** A fresh run id and its folder, for a run about to start. */
    fun newRun(): Pair<String, Path> {
        val id = UUID.randomUUID().toString()
        return id to Files.createDirectories(runs.resolve(id))
    }

    /** The run's evidence, or null when no run has that id (or the id is no run id at all). */
    suspend fun readRun(id: String): RunEvidence? = runInterruptible(Dispatchers.IO) {
        if (!safeId.matches(id)) return@runInterruptible null
        FindBugsFiles.read(runs.resolve(id).resolve("evidence.json"), object : TypeReference<RunEvidence>() {})
    }

    /** Keeps the evidence under its id; one without an id is given one. */
    suspend fun record(evidence: RunEvidence): RunEvidence = runInterruptible(Dispatchers.IO) {
        val kept = if (evidence.id != null) evidence else evidence.copy(id = UUID.randomUUID().toString())
        FindBugsFiles.write(runs.resolve(kept.id!!).resolve("evidence.json"), kept)
        kept
    }

    /** The newest kept run of [flow], for the test lists. */
    suspend fun lastRunOf(flow: String): RunEvidence? = runInterruptible(Dispatchers.IO) {
        if (!runs.isDirectory()) return@runInterruptible null
        runs.listDirectoryEntries()
            .mapNotNull { FindBugsFiles.read(it.resolve("evidence.json"), object : TypeReference<RunEvidence>() {}) }
            .filter { it.flow == flow }
            .maxByOrNull { it.startedAt ?: 0 }
    }

    private companion object {
        val safeId = Regex("[A-Za-z0-9-]{1,64}")
    }
}
