package app.routes

import com.altatix.client.Json
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingSourceResponse
import com.altatix.client.response.RecordingsState
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A slice of a recording's event log: [bytes] from offset [from]; [next] is where the following one starts. */
class RecordingChunk(val id: String, val from: Long, val next: Long, val bytes: ByteArray) {
    fun toBytes(): ByteArray = bytes
}

/**
 * The tracer's recordings, one folder each under [dir]: `recording.json` (what it is) and
 * `events.jsonl`, one JSON line per sample tick of each tracer session feeding it (its
 * producers). One recording records at a time; a stopped recording is kept until discarded.
 */
class EvidenceStore(
    private val dir: Path,
    private val tracer: TraceSessionService,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val state = MutableStateFlow(RecordingsState(loadStored()))

    /** Every recording, newest first; it changes on each event recorded. */
    val recordingsState: StateFlow<RecordingsState> get() = state

    init {
        scope.launch {
            tracer.sampleEvents.collect { sample ->
                val active = active() ?: return@collect
                if (sample.sessionId !in active.producers) return@collect
                val line = Json.mapper.writeValueAsBytes(
                    mapOf("type" to "samples", "connection" to sample.sessionId, "at" to sample.at, "threads" to sample.threads),
                ) + '\n'.code.toByte()
                val files = sample.threads.flatMap { t -> t.frames.mapNotNull { it.file } }.distinct()
                lock.withLock {
                    runInterruptible(Dispatchers.IO) {
                        Files.write(eventsOf(active.id), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                    }
                    val current = find(active.id) ?: return@withLock
                    val known = current.files[sample.sessionId].orEmpty()
                    val seen = (known + files.filter { it !in known })
                    save(current.copy(events = current.events + 1, bytes = current.bytes + line.size, files = current.files + (sample.sessionId to seen)))
                }
            }
        }
    }

    fun listRecordings(): List<RecordingResponse> = state.value.recordings

    suspend fun startRecording(request: com.altatix.client.request.RecordingStartRequest): RecordingResponse = lock.withLock {
        active()?.let { throw TracerException(409, "Recording ${it.id} is still recording: stop it first.") }
        // Each producer must be a tracer session: checked before anything is written.
        request.producers.forEach { tracer.session(it, "all") }
        val now = System.currentTimeMillis()
        val id = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
        val recording = RecordingResponse(id, request.name?.takeIf { it.isNotBlank() } ?: "Recording $id", "recording", now, null, request.producers.distinct(), 0, 0, emptyMap())
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(dir.resolve(id))
            Files.write(eventsOf(id), ByteArray(0))
        }
        save(recording)
        recording
    }

    /** Stops the recording that is recording (there is one at most). */
    suspend fun stopRecording(): RecordingResponse = lock.withLock {
        val active = active() ?: throw TracerException(409, "No recording is recording.")
        active.copy(state = "stopped", endedAt = System.currentTimeMillis()).also { save(it) }
    }

    fun getRecording(id: String): RecordingResponse = find(id) ?: throw TracerException(404, "No recording \"$id\".")

    /** Adds the tracer session [producer] to a recording that is recording. */
    suspend fun connectProducer(id: String, producer: String): RecordingResponse = lock.withLock {
        val recording = getRecording(id)
        if (recording.state != "recording") throw TracerException(409, "Recording $id is stopped.")
        tracer.session(producer, "all")
        recording.copy(producers = (recording.producers + producer).distinct()).also { save(it) }
    }

    /** Takes recording [id] out of the store (the discard route), files and all; [recordingsState] no longer lists it. */
    suspend fun discardRecording(id: String) {
        lock.withLock {
            val recording = getRecording(id)
            if (recording.state == "recording") throw TracerException(409, "Recording $id is still recording: stop it first.")
            runInterruptible(Dispatchers.IO) { dir.resolve(id).toFile().deleteRecursively() }
            state.value = RecordingsState(state.value.recordings.filter { it.id != id })
        }
    }

    /** Up to [max] bytes of the event log from [from]; an empty chunk at the end. */
    suspend fun readChunk(id: String, from: Long, max: Int): RecordingChunk {
        getRecording(id)
        return runInterruptible(Dispatchers.IO) {
            RandomAccessFile(eventsOf(id).toFile(), "r").use { file ->
                val start = from.coerceIn(0, file.length())
                val bytes = ByteArray(minOf(max.toLong(), file.length() - start).toInt())
                file.seek(start)
                file.readFully(bytes)
                RecordingChunk(id, start, start + bytes.size, bytes)
            }
        }
    }

    /** The [index]th source file producer [connection] sampled in recording [id], with its text when [withText]. */
    suspend fun sourceText(id: String, connection: String, index: Int, withText: Boolean): RecordingSourceResponse {
        val files = getRecording(id).files[connection] ?: throw TracerException(404, "Recording $id has no producer \"$connection\".")
        val path = files.getOrNull(index) ?: throw TracerException(404, "Producer $connection sampled no source $index.")
        val text = if (withText) {
            runInterruptible(Dispatchers.IO) { Path.of(path).takeIf { it.exists() }?.readText() }
                ?: throw TracerException(404, "$path is no longer there.")
        } else {
            null
        }
        return RecordingSourceResponse(connection, index, path, text)
    }

    fun load(id: String): RecordingResponse = getRecording(id)

    /** The recording each time it changes, ending once it is stopped (or discarded). */
    fun statusUpdates(id: String): Flow<RecordingResponse> =
        state.map { all -> all.recordings.firstOrNull { it.id == id } }.distinctUntilChanged().transformWhile { recording ->
            if (recording != null) emit(recording)
            recording?.state == "recording"
        }

    /** The event log from [from] as it grows, ending when the recording is stopped and all of it is sent. */
    fun chunks(id: String, from: Long): Flow<RecordingChunk> = flow {
        var next = from
        while (true) {
            val recording = find(id) ?: return@flow
            val chunk = readChunk(id, next, 65_536)
            if (chunk.bytes.isNotEmpty()) {
                emit(chunk)
                next = chunk.next
            } else if (recording.state != "recording") {
                return@flow
            } else {
                delay(200)
            }
        }
    }

    private fun active() = state.value.recordings.firstOrNull { it.state == "recording" }

    private fun find(id: String) = state.value.recordings.firstOrNull { it.id == id }

    private fun eventsOf(id: String) = dir.resolve(id).resolve("events.jsonl")

    /** Writes [recording] and puts it in [state]; callers hold [lock]. */
    private suspend fun save(recording: RecordingResponse) {
        runInterruptible(Dispatchers.IO) {
            Files.write(dir.resolve(recording.id).resolve("recording.json"), Json.mapper.writeValueAsBytes(recording))
        }
        state.value = RecordingsState(
            (state.value.recordings.filter { it.id != recording.id } + recording).sortedByDescending { it.startedAt },
        )
    }

    /** The recordings a past run of the server left; one that was recording then is stopped now. */
    private fun loadStored(): List<RecordingResponse> =
        if (!dir.isDirectory()) emptyList() else dir.listDirectoryEntries().mapNotNull { folder ->
            runCatching { Json.mapper.readValue(folder.resolve("recording.json").toFile(), RecordingResponse::class.java) }.getOrNull()
                ?.let { if (it.state == "recording") it.copy(state = "stopped") else it }
        }.sortedByDescending { it.startedAt }
}
