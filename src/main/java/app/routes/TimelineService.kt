package app.routes

import com.altatix.workspace.SourceFiles
import com.altatix.client.timeline.TimelineEvent
import com.altatix.client.timeline.TimelineResponse
import com.altatix.client.timeline.TimelineSummary
import com.altatix.client.timeline.TimelineTree
import com.altatix.client.timeline.TimelineWeek
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Files
import java.nio.file.Path
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The open folder's git history as a timeline: its commits, grouped in weeks (Monday to Sunday,
 * UTC), the tree of any commit, and week summaries. A summary counts what git says and asks
 * [model] for the prose, kept as a note; written summaries go to [store] and out on [live].
 */
class TimelineService(
    private val root: () -> Path?,
    private val model: ChatModel,
    private val store: Path,
) {
    private val writings = MutableSharedFlow<TimelineSummary>(extraBufferCapacity = 16)

    suspend fun timeline(): TimelineResponse {
        val folder = folder()
        val events = events(folder)
        return TimelineResponse(folder.toString(), events, events.map { weekOf(it.at).toString() }.distinct())
    }

    suspend fun timelineResponse(): TimelineResponse = timeline()

    /** The week starting on the Monday of [start]; a blank start is the newest week with commits. */
    suspend fun week(start: String): TimelineWeek {
        val events = events(folder())
        val weeks = events.map { weekOf(it.at) }.distinct().sorted()
        val monday = if (start.isBlank()) weeks.lastOrNull() ?: weekOf(System.currentTimeMillis()) else parseWeek(start)
        return TimelineWeek(
            monday.toString(),
            monday.plusDays(6).toString(),
            weeks.lastOrNull { it < monday }?.toString(),
            weeks.firstOrNull { it > monday }?.toString(),
            events.filter { weekOf(it.at) == monday },
        )
    }

    suspend fun tree(index: Int): TimelineTree {
        val folder = folder()
        val events = events(folder)
        val event = events.getOrNull(index)
            ?: throw StatusException(404, "There is no commit $index: the history has ${events.size}.")
        val files = git(folder, "ls-tree", "-r", "--name-only", event.hash)
            ?: throw StatusException(500, "git could not list the tree of ${event.hash}.")
        return TimelineTree(index, event.hash, files.lines().filter { it.isNotBlank() })
    }

    suspend fun timelineTree(index: Int): TimelineTree = tree(index)

    /** The week's summary; with [write], it is also saved as Markdown and sent to the live sockets. */
    suspend fun summary(start: String, write: Boolean): TimelineSummary {
        val week = week(start)
        val authors = week.events.groupingBy { it.author }.eachCount()
        val topFiles = week.events.flatMap { it.files }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.take(10).map { it.key }
        val prompt = "Summarize the week ${week.start} to ${week.end} of a project's git history in a few sentences. " +
            "Commits:\n" + week.events.joinToString("\n") { "- ${it.author}: ${it.subject}" }
        val note = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        var summary = TimelineSummary(week.start, week.end, week.events.size, authors, topFiles, note, null)
        if (write) {
            val file = store.resolve("${week.start}.md")
            withContext(Dispatchers.IO) {
                Files.createDirectories(store)
                Files.writeString(file, markdown(summary))
            }
            summary = summary.copy(written = file.toString())
            writings.emit(summary)
        }
        return summary
    }

    /** Summaries as they are written. */
    fun live(): Flow<TimelineSummary> = writings.asSharedFlow()

    private fun markdown(s: TimelineSummary): String = buildString {
        append("# Week of ${s.start}\n\n${s.commits} commits by ")
        append(s.authors.entries.joinToString(", ") { "${it.key} (${it.value})" }.ifEmpty { "nobody" })
        append(".\n\nMost touched: ${s.topFiles.joinToString(", ").ifEmpty { "none" }}.\n\n${s.note}\n")
    }

    private fun folder(): Path = root() ?: throw StatusException(409, "Open a folder first: the timeline reads its git history.")

    /** Every commit reachable from HEAD, newest first, with the files it touched. */
    private suspend fun events(folder: Path): List<TimelineEvent> {
        // A record separator before each commit, unit separators between its fields; the names follow.
        val log = git(folder, "log", "--no-color", "--name-only", "--pretty=format:%x1e%H%x1f%an%x1f%at%x1f%s")
            ?: throw StatusException(409, "The folder ${folder.fileName} has no git history.")
        return log.split('\u001e').filter { it.isNotBlank() }.mapIndexed { index, record ->
            val lines = record.lines()
            val (hash, author, at, subject) = lines.first().split('\u001f', limit = 4)
            TimelineEvent(index, hash, author, at.toLong() * 1000, subject, lines.drop(1).filter { it.isNotBlank() })
        }
    }

    private suspend fun git(folder: Path, vararg args: String): String? = runInterruptible(Dispatchers.IO) { SourceFiles.git(folder, *args) }

    private fun parseWeek(start: String): LocalDate = try {
        LocalDate.parse(start).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    } catch (e: DateTimeParseException) {
        throw StatusException(400, "Give the week's start as a date, like 2026-01-05.")
    }

    private fun weekOf(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
}
