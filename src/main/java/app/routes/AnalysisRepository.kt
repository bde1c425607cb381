/*
 * AnalysisRepository serves an AnalysisSource by forwarding each query to one of several injected
 * services and shaping a few of the results itself. For recordings, recorded source and source
 * text, any failure becomes null. CancellationException is rethrown first so that coroutine
 * cancellation still propagates. Blocking work such as paging a recording, walking flow edges and
 * listing snapshot files runs on Dispatchers.IO under runInterruptible, so cancelling the
 * coroutine interrupts the thread.
 */
package app.routes

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.timeline.TimelineResponse
import com.altatix.scene.source.CodeCall
import com.altatix.scene.source.CodeFiles
import com.altatix.scene.source.CodeSymbol
import com.altatix.scene.source.FileCall
import com.altatix.scene.source.FileFacts
import com.altatix.scene.source.RecordingPages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Gathers diagram, code map, timeline, recording and symbol data from the underlying services. */
class AnalysisRepository(
    private val analysisClient: CallChainFetcher,
    private val infraService: RootService,
    private val activityService: ActivityService,
    private val mapService: CodemapRepository,
    private val databaseService: DatabaseService,
    private val timelineService: TimelineService,
    private val recordingService: RecordingService,
) : AnalysisSource {

    /**
     * Created once per repository from the same analysisClient; the symbol, calls and
     * name-resolution queries all go through it.
     */
    private val symbolSource = SymbolIndexSource(analysisClient)

    override suspend fun infraDiagram(projectId: String): InfraDiagram? = infraService.infraDiagram(projectId)

    override suspend fun activityDiagram(projectId: String): ActivityDiagram? = activityService.activityDiagram(projectId)

    override suspend fun evaluateWalk(request: WalkEvalRequest): WalkEvaluation? = activityService.evaluateWalk(request)

    override suspend fun mapTour(): MapTourResponse? = mapService.mapTour()

    /**
     * A non-null file wins, and symbolName and backend are then ignored.
     */
    override suspend fun impact(symbolName: String?, backend: String, file: String?): ImpactResponse? =
        if (file != null) mapService.impactByFile(file) else mapService.impactBySymbol(symbolName, backend)

    override suspend fun codeFiles(): CodeFiles? {
        val map = mapService.codeMap()
        // Built from the values of filesByPath, so each path yields exactly one FileFacts.
        val files = map.filesByPath().values.map { FileFacts(it.path, it.module, map.fileInfo(it), it.category, it.lines) }
        // Links with zero calls are dropped, so only edges with at least one call reach CodeFiles.
        val calls = map.links().filter { it.calls > 0 }.map { FileCall(it.from, it.to, it.calls) }
        return CodeFiles(files, calls)
    }

    override suspend fun databaseDiagram(backend: String): DatabaseDiagram? = databaseService.databaseDiagram(backend)

    override suspend fun timelineResponse(): TimelineResponse? = timelineService.timelineResponse()

    override suspend fun timelineFiles(index: Int): List<String> = timelineService.timelineTree(index).files

    override suspend fun recording(path: String): RecordingResponse? =
        try {
            // CancellationException is an Exception, so it must be caught and rethrown before the
            // general catch, or cancellation would turn into a null result.
            recordingService.fetch(path)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    override suspend fun recordingPages(path: String): RecordingPages? = runInterruptible(Dispatchers.IO) { loadRecordingPages(path) }

    override suspend fun recordedSource(traceId: String, path: String, sample: Int): RecordedSourceResponse? =
        try {
            recordingService.recordedSource(traceId, path, sample)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    override suspend fun symbols(file: String): List<CodeSymbol> = runInterruptible(Dispatchers.IO) { findSymbols(file) }

    override suspend fun files(): List<String> = runInterruptible(Dispatchers.IO) { listFiles() }

    override suspend fun sourceText(path: String): String? =
        try {
            // Sources larger than SOURCE_LIMIT yield null. For example, 1_000_001 bytes gives
            // null, while exactly 1_000_000 bytes is decoded as UTF-8.
            analysisClient.fetchSourceBytes(path)
                .takeIf { it.size <= SOURCE_LIMIT }
                ?.toString(Charsets.UTF_8)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    override suspend fun symbolResponses(file: String): List<SymbolResponse>? = symbolSource.findSymbols(file)

    override suspend fun symbol(fqn: String): CodeSymbol? = symbolSource.findSymbol(fqn)

    override suspend fun calls(fqn: String): List<CodeCall> = symbolSource.findCalls(fqn)

    override suspend fun resolveNames(names: Collection<String>): Set<String> = symbolSource.lookupSymbols(names)

    /**
     * Only a failure of the first fetch returns null; exceptions from chunk propagate to the
     * caller.
     */
    private fun loadRecordingPages(path: String): RecordingPages? {
        val first = try {
            recordingService.fetch(path)
        } catch (_: Exception) {
            return null
        }
        // The first response fixes the byte range to read: offsets from first up to, but not
        // including, end.
        val limit = first.end
        val pages = mutableListOf<String>()
        var offset = first.first
        var bytes = 0L
        // The budget is checked before each fetch, so the total can exceed PAGELOAD_LIMIT by up to
        // one chunk. For example, 33,000,000 bytes loaded plus a 1,000,000-byte chunk gives
        // 34,000,000, and then the loop stops.
        while (offset < limit && bytes < PAGELOAD_LIMIT) {
            val next = recordingService.chunk(path, offset)
            // Stop when the offset no longer advances; the last chunk is kept, then ends the loop.
            if (next.next <= offset) break
            val text = next.data.toString(Charsets.UTF_8)
            pages += text
            bytes += next.data.size.toLong()
            offset = next.next
            // isLast is checked after appending, so the final chunk's text is kept.
            if (next.isLast) break
        }
        // The flag is true when the loop stopped short of end, whether through the budget, a
        // stalled offset or an early isLast.
        return RecordingPages(pages, offset < limit)
    }

    private fun findSymbols(file: String): List<CodeSymbol> {
        // Unlike listFiles, a null gitClient here throws instead of yielding an empty result.
        val client = analysisClient.gitClient()!!
        // Takes the source nodes of the file's downstream edges, removes duplicates and the file
        // itself, then resolves each one; nodes without a flowNode hit are skipped.
        return client.flowEdges(file, upstream = false).map { it.from }.distinct()
            .filter { it != file }
            .mapNotNull { client.flowNode(it)?.let { hit -> SymbolIndexSource.Converter.toSymbol(hit) } }
    }

    private fun listFiles(): List<String> =
        analysisClient.gitClient()?.run { snapshot().files }
            ?: emptyList()

    private companion object {
        /** Largest source file, in bytes, that is returned as text. */
        const val SOURCE_LIMIT = 1_000_000

        /** Byte budget for loading recording pages. */
        const val PAGELOAD_LIMIT = 33_554_432L
    }
}
