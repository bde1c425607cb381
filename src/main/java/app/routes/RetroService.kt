/*
 * Builds two summaries of a repository from its git history. RetroService checks the day count and
 * part names, turns the end day into a whole-day UTC range, reads enough history back from today
 * to cover it, keeps the commits inside it and adds each requested part to an ordered map after
 * start, end and days. BriefService resolves a base and head, reads the commits and per-file line
 * counts between them, and returns these with their totals and the model's summary of a prompt
 * built from them.
 */
package app.routes

import com.altatix.dashboard.DashboardRange
import dev.langchain4j.model.chat.ChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import stubs.github.GitHubPulls
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * The retro of a period ending on a day: what the repository's git history holds for it (read
 * through the dashboard's [history] parsing) and the pull requests GitHub ([github]) gives.
 */
class RetroService(private val history: DashboardService, private val repo: () -> Path?, private val github: GitHubPulls = GitHubPulls()) {
    suspend fun weekRetro(end: LocalDate?, days: Int): Map<String, Any?> = weekRetroForParts(end, days, PARTS)

    suspend fun weekRetroForParts(end: LocalDate?, days: Int, parts: List<String>): Map<String, Any?> {
        // Both checks run before any git or GitHub read, so a bad request costs nothing.
        if (days !in 1..366) throw ApiException("GITHUB_WEEK", "`days` is from 1 to 366.")
        parts.firstOrNull { it !in PARTS }?.let { throw ApiException("GITHUB_WEEK", "Unknown part $it: one of ${PARTS.joinToString()}.") }
        val last = end ?: LocalDate.now(ZoneOffset.UTC)
        // With days 7 and last day L, first is L minus 6; until is the start of L+1, so the
        // half-open second range covers exactly seven whole UTC days.
        val first = last.minusDays(days - 1L)
        val from = first.atStartOfDay(ZoneOffset.UTC).toEpochSecond()
        val until = last.plusDays(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
        // git reads back from now to the first day; the days after the end are dropped here.
        val back = ChronoUnit.DAYS.between(first, LocalDate.now(ZoneOffset.UTC)) + 1
        // The history is read back from today, so back must reach first. When first is after
        // today, back is 0 or less and no history is read, e.g. first is tomorrow: between gives
        // -1, plus 1 is 0.
        val commits = if (back < 1) emptyList() else history.history(DashboardRange(back.toInt())).filter { it.time in from until until }
        val retro = linkedMapOf<String, Any?>("start" to first.toString(), "end" to last.toString(), "days" to days)
        for (part in parts.distinct()) retro[part] = when (part) {
            "totals" -> mapOf("commits" to commits.size, "authors" to commits.map { it.author }.distinct().size,
                "files" to commits.flatMap { c -> c.files.map { it.path } }.distinct().size,
                "added" to commits.sumOf { c -> c.files.sumOf { it.added } }, "deleted" to commits.sumOf { c -> c.files.sumOf { it.deleted } })
            "authors" -> commits.groupBy { it.author }.map { (a, c) ->
                mapOf("author" to a, "commits" to c.size, "added" to c.sumOf { x -> x.files.sumOf { it.added } }, "deleted" to c.sumOf { x -> x.files.sumOf { it.deleted } })
            }.sortedByDescending { it["commits"] as Int }
            "files" -> commits.flatMap { c -> c.files.map { c to it } }.groupBy { it.second.path }
                .map { (p, e) -> mapOf("path" to p, "commits" to e.size, "churn" to e.sumOf { it.second.added + it.second.deleted }) }
                .sortedByDescending { it["churn"] as Int }.take(20)
            "commits" -> commits.map { mapOf("sha" to it.sha, "author" to it.author, "time" to it.time, "subject" to it.subject) }
            else -> github.pullRequests(repo()?.let { gitOrNull(it, "remote", "get-url", "origin")?.trim() }, first, last)
        }
        return retro
    }

    private companion object {
        /**
         * This is both the default part list and the list every requested part is checked against.
         */
        val PARTS = listOf("totals", "authors", "files", "commits", "pullRequests")
    }
}

/**
 * The brief of a commit range `base..head`: its commits, files and diff stat from git, and a
 * summary paragraph, which is AI work: the [model]'s answer is attached as the note.
 */
class BriefService(private val repo: () -> Path?, private val model: ChatModel) {
    suspend fun brief(base: String, head: String): Map<String, Any?> {
        if (base.isBlank()) throw HttpStatusException(400, "Name the range's base: ?base=")
        val dir = repo() ?: throw HttpStatusException(409, "Open a folder first: the brief reads its git history.")
        val from = revision(base, "base")
        // A blank head means HEAD, and the response echoes that same default.
        val to = revision(head.ifBlank { "HEAD" }, "head")
        val range = "$from..$to"
        // Two dots lists the commits reachable from head but not from base. Fields are split on
        // the 0x1f character, and a missing subject becomes empty.
        val commits = gitIn(dir, "log", "--format=%H%x1f%an%x1f%at%x1f%s", range, "--").lines().filter { it.isNotBlank() }.map {
            val f = it.split('\u001f')
            mapOf("sha" to f[0], "author" to f[1], "time" to f[2].toLong(), "subject" to f.getOrElse(3) { "" })
        }
        // Three dots diffs head against the merge base. limit 3 keeps any tab inside the path.
        val files = gitIn(dir, "diff", "--numstat", "$from...$to", "--").lines().filter { it.isNotBlank() }.map {
            val (a, d, path) = it.split('\t', limit = 3)
            // Binary files show "-" for their line counts.
            mapOf("path" to path, "added" to (a.toIntOrNull() ?: 0), "deleted" to (d.toIntOrNull() ?: 0))
        }
        val prompt = "Summarise in one paragraph the change $range: ${commits.size} commits (" +
            commits.joinToString("; ") { "${it["subject"]} by ${it["author"]}" } + "), files " +
            files.joinToString(", ") { "${it["path"]} +${it["added"]} -${it["deleted"]}" } + "."
        // The model call runs last, after both git reads have succeeded. It is interruptible, so
        // cancelling the request interrupts it.
        return mapOf(
            "base" to base, "head" to head.ifBlank { "HEAD" }, "commits" to commits, "files" to files,
            "added" to files.sumOf { it["added"] as Int }, "deleted" to files.sumOf { it["deleted"] as Int },
            "note" to runInterruptible(Dispatchers.IO) { model.chat(prompt) },
        )
    }
}
