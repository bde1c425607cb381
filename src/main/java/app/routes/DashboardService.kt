/*
 * Derives the dashboard's numbers from the open folder's git history. `git` runs the git CLI in
 * the folder, and `history` parses `git log --numstat` into GitCommit records, newest first. Most
 * public methods call `of` (all authors or one) or `need` (an author who has commits) and fold the
 * list into maps and stat rows, running git again on every call. The model-backed methods put
 * those numbers into the prompt text; `startTurn` runs them in the background and logs their
 * events per turn id for `turnEvents` to replay. Two call extensions for reading bodies and
 * streaming events follow the class.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.dashboard.DashboardRange
import dev.langchain4j.model.chat.ChatModel
import io.ktor.server.application.ApplicationCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import stubs.github.GitHubAccounts
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** One commit of the history, with the lines it added and deleted per file. */
data class GitCommit(val sha: String, val author: String, val email: String, val time: Long, val subject: String, val files: List<FileChurn>) {
    /**
     * Lines added plus deleted over every file; binary files count as zero.
     */
    val churn: Int get() = files.sumOf { it.added + it.deleted }
}

data class FileChurn(val path: String, val added: Int, val deleted: Int)

/**
 * `files` counts distinct paths. The first and last commit are epoch seconds, and both are null
 * when the list is empty.
 */
data class AuthorStats(val author: String, val commits: Int, val added: Int, val deleted: Int, val files: Int, val firstCommit: Long?, val lastCommit: Long?)

/**
 * `commits` counts the commits touching the path; `authors` counts distinct author names.
 */
data class FileStat(val path: String, val commits: Int, val churn: Int, val authors: Int)

/**
 * This class produces "answer", "done" and "error" events.
 */
data class TurnEvent(val type: String, val text: String)

/**
 * The codebase, author and team cards of the dashboard, computed from the open folder's git
 * history (git CLI). The AI parts go through [model]; GitHub is [github], a stand-in.
 */
class DashboardService(private val root: () -> Path?, private val model: ChatModel, private val github: GitHubAccounts = GitHubAccounts()) {
    /**
     * The SupervisorJob keeps one failed turn from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Event logs keyed by turn id, filled by startTurn and read by turnEvents.
     */
    private val turns = ConcurrentHashMap<String, TurnLog<TurnEvent>>()

    private suspend fun git(vararg args: String): String = runInterruptible(Dispatchers.IO) {
        // The folder is looked up on each call; with none open, the answer is 409.
        val dir = root() ?: throw ModelException("DASHBOARD_NO_FOLDER", "Open a folder first.", 409)
        // stderr stays separate, so stdout holds only the log text and stderr supplies the error
        // message.
        val process = ProcessBuilder(listOf("git", "-C", dir.toString()) + args).redirectErrorStream(false).start()
        val out = process.inputStream.bufferedReader().readText()
        val err = process.errorStream.bufferedReader().readText()
        process.waitFor(60, TimeUnit.SECONDS)
        // A non-zero exit answers 400 with git's message, or with "git log failed" (naming the
        // subcommand) when git printed nothing.
        if (process.exitValue() != 0) throw ModelException("DASHBOARD_GIT", err.trim().ifEmpty { "git ${args.firstOrNull()} failed" }, 400)
        out
    }

    /** The history in [range], newest first, without merges (they repeat their parents' changes). */
    suspend fun history(range: DashboardRange, sha: String? = null): List<GitCommit> {
        // --ignore-missing: a sha git does not know gives an empty log (no such commit), not a failure.
        val args = listOf("log", "--no-merges", "--numstat", "--format=%x1e%H%x1f%an%x1f%ae%x1f%at%x1f%s") + range.sinceArgs() + listOfNotNull(sha?.let { "-1" }, sha?.let { "--ignore-missing" }, sha)
        // Each commit starts with \x1e, and its header fields are split by \x1f: hash, author
        // name, email, author time in epoch seconds and subject, followed by the --numstat lines.
        // For one sha, -1 limits the log to that commit. Splitting on \x1e leaves an empty chunk
        // before the first commit, which the blank filter drops.
        return git(*args.toTypedArray()).split('\u001e').filter { it.isNotBlank() }.map { block ->
            val lines = block.lines()
            val h = lines.first().split('\u001f')
            // Numstat lines read "added\tdeleted\tpath"; the split limit of 3 keeps any tab inside
            // the path.
            val files = lines.drop(1).filter { it.isNotBlank() }.map { line ->
                val (a, d, path) = line.split('\t', limit = 3)
                // Binary files show "-" for their line counts.
                FileChurn(path, a.toIntOrNull() ?: 0, d.toIntOrNull() ?: 0)
            }
            // A missing fifth field gives an empty subject.
            GitCommit(h[0], h[1], h[2], h[3].toLong(), h.getOrElse(4) { "" }, files)
        }
    }

    /**
     * A null author keeps every commit; otherwise the name or the email must match exactly.
     */
    private suspend fun of(range: DashboardRange, author: String?): List<GitCommit> =
        history(range).filter { author == null || it.author == author || it.email == author }

    private fun authorStats(author: String, commits: List<GitCommit>) = AuthorStats(
        author, commits.size, commits.sumOf { c -> c.files.sumOf { it.added } }, commits.sumOf { c -> c.files.sumOf { it.deleted } },
        commits.flatMap { c -> c.files.map { it.path } }.toSet().size, commits.minOfOrNull { it.time }, commits.maxOfOrNull { it.time },
    )

    /**
     * Each file change is paired with its commit and grouped by path; churn sums the path's added
     * plus deleted lines.
     */
    private fun fileStats(commits: List<GitCommit>): List<FileStat> =
        commits.flatMap { c -> c.files.map { c to it } }.groupBy { it.second.path }.map { (path, changes) ->
            FileStat(path, changes.size, changes.sumOf { it.second.added + it.second.deleted }, changes.map { it.first.author }.toSet().size)
        }

    /**
     * The top-level folder: "src/app/Main.kt" gives "src" and "README.md" gives "(root)".
     */
    private fun area(path: String) = path.substringBeforeLast('/', "(root)").substringBefore('/')

    /** The kind of work a commit is, from its subject's conventional prefix or words. */
    private fun kind(subject: String): String {
        val s = subject.lowercase()
        return when {
            // The checks run in order on the lowercased subject, so "fix" at the start or "bug"
            // anywhere wins. "Add debug flag" is therefore a fix, because "debug" contains "bug".
            s.startsWith("fix") || "bug" in s -> "fix"
            s.startsWith("feat") || s.startsWith("add") -> "feature"
            s.startsWith("test") -> "test"
            s.startsWith("doc") -> "docs"
            s.startsWith("refactor") -> "refactor"
            else -> "other"
        }
    }

    /**
     * A `test` folder at any depth (the leading slash lets a top-level one match), or "test" in
     * the file name in any case. "test/a.kt" and "src/LatestView.kt" both count; "tests/a.kt" does
     * not.
     */
    private fun isTest(path: String) = "/test/" in "/$path" || path.substringAfterLast('/').contains("test", ignoreCase = true)

    /**
     * Totals over the range: commits, distinct author names, distinct paths, and lines added and
     * deleted.
     */
    suspend fun pulse(range: DashboardRange): Map<String, Any?> = of(range, null).let { c ->
        mapOf("commits" to c.size, "authors" to c.map { it.author }.toSet().size, "files" to c.flatMap { x -> x.files.map { it.path } }.toSet().size,
            "added" to c.sumOf { x -> x.files.sumOf { it.added } }, "deleted" to c.sumOf { x -> x.files.sumOf { it.deleted } })
    }

    /** The files changed most often, with their churn (lines added plus deleted). */
    suspend fun hotSpots(range: DashboardRange, limit: Int = 10): List<FileStat> =
        fileStats(of(range, null)).sortedWith(compareByDescending<FileStat> { it.commits }.thenByDescending { it.churn }).take(limit)

    suspend fun areas(range: DashboardRange) = areasOf(of(range, null))

    /**
     * Commits are counted per area directly, because summing the file counts would count a commit
     * touching three files of one area three times. Areas are sorted by churn, highest first.
     */
    private fun areasOf(c: List<GitCommit>) = fileStats(c).groupBy { area(it.path) }
        .map { (a, f) -> mapOf("area" to a, "files" to f.size, "commits" to c.count { x -> x.files.any { area(it.path) == a } }, "churn" to f.sumOf { it.churn }) }
        .sortedByDescending { it["churn"] as Int }

    /**
     * Authors are grouped by name, so two spellings of a name are counted apart.
     */
    suspend fun contributors(range: DashboardRange, limit: Int = 10): List<AuthorStats> =
        of(range, null).groupBy { it.author }.map { (a, c) -> authorStats(a, c) }.sortedByDescending { it.commits }.take(limit)

    suspend fun rhythm(range: DashboardRange) = rhythm(range, null)

    /** Commits per weekday (1 = Monday) and per hour, in UTC. */
    suspend fun rhythm(range: DashboardRange, author: String?): Map<String, Any?> = of(range, author).map { Instant.ofEpochSecond(it.time).atZone(ZoneOffset.UTC) }.let { t ->
        mapOf("weekdays" to (1..7).associateWith { d -> t.count { it.dayOfWeek.value == d } }, "hours" to (0..23).associateWith { h -> t.count { it.hour == h } })
    }

    /** Each file placed by how often it changes and by how many people change it. */
    suspend fun quadrant(range: DashboardRange) = fileStats(of(range, null)).map { mapOf("path" to it.path, "commits" to it.commits, "authors" to it.authors) }

    /** Pairs of files changed in the same commits, most often first, 20 a page. */
    suspend fun coupling(range: DashboardRange, page: Int): Map<String, Any?> {
        val pairs = of(range, null).flatMap { c ->
            val paths = c.files.map { it.path }.sorted()
            // Sorting each commit's paths makes every pair (a, b) have a before b, so both orders
            // count under one key. A commit of n files adds n(n-1)/2 pairs, which is 3 for three
            // files.
            paths.flatMapIndexed { i, a -> paths.drop(i + 1).map { b -> a to b } }
        }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
        // `total` counts distinct pairs. A negative page reads as 0, and page 2 starts at the 41st
        // pair.
        return mapOf("page" to page, "total" to pairs.size,
            "pairs" to pairs.drop(page.coerceAtLeast(0) * 20).take(20).map { mapOf("a" to it.key.first, "b" to it.key.second, "together" to it.value) })
    }

    /**
     * Maps each area to its paths and their churn.
     */
    suspend fun treemap(range: DashboardRange) = fileStats(of(range, null)).groupBy { area(it.path) }.mapValues { (_, f) -> f.associate { it.path to it.churn } }

    /** Days since each file last changed. */
    suspend fun age(range: DashboardRange): List<Map<String, Any?>> {
        val now = Instant.now().epochSecond
        // Only files changed in the range appear. `days` is whole days, so a change 3.5 days ago
        // gives 3.
        return of(range, null).flatMap { c -> c.files.map { it.path to c.time } }.groupBy({ it.first }, { it.second })
            .map { (p, t) -> mapOf("path" to p, "days" to (now - t.max()) / 86_400) }
    }

    /** Churn times the number of authors: files many people change a lot. */
    suspend fun risk(range: DashboardRange) = fileStats(of(range, null)).map { mapOf("path" to it.path, "risk" to it.churn * it.authors) }.sortedByDescending { it["risk"] as Int }

    /** Each file's main author and the share of its churn that author wrote. */
    suspend fun ownership(range: DashboardRange) = of(range, null).flatMap { c -> c.files.map { Triple(it.path, c.author, it.added + it.deleted) } }
        .groupBy { it.first }.map { (p, rows) ->
            val by = rows.groupBy { it.second }.mapValues { (_, r) -> r.sumOf { it.third } }
            // The owner is the author with the most churn on the file. groupBy keeps first-seen
            // order and maxBy takes the first maximum, so a tie goes to the author of the newest
            // change. Example: A with 30 lines and B with 10 gives A a share of 0.75.
            val (owner, lines) = by.maxBy { it.value }
            val total = by.values.sum()
            // Only binary changes give a total of 0, which counts as full ownership instead of
            // dividing by zero.
            mapOf("path" to p, "owner" to owner, "share" to if (total == 0) 1.0 else lines.toDouble() / total)
        }

    suspend fun workMix(range: DashboardRange) = workMix(of(range, null))

    /**
     * Commits per kind, as `kind` reads their subjects.
     */
    private fun workMix(c: List<GitCommit>) = c.groupingBy { kind(it.subject) }.eachCount()

    /** Commits by lines changed: under 10, under 100, under 1000, more. */
    suspend fun commitSizes(range: DashboardRange) = of(range, null).groupingBy {
        // Churn 9 is "xs", 10 is "s", 999 is "m" and 1000 is "l".
        when { it.churn < 10 -> "xs"; it.churn < 100 -> "s"; it.churn < 1000 -> "m"; else -> "l" }
    }.eachCount()

    /**
     * Commits in the range, those touching a test path, and the distinct test paths.
     */
    suspend fun tests(range: DashboardRange) = of(range, null).let { c ->
        mapOf("commits" to c.size, "withTests" to c.count { x -> x.files.any { isTest(it.path) } }, "testFiles" to c.flatMap { x -> x.files.map { it.path } }.filter(::isTest).toSet().size)
    }

    /**
     * A non-blank query matches, ignoring case, the author name or the email of that author's
     * newest commit in the range.
     */
    suspend fun searchAuthors(range: DashboardRange, q: String, limit: Int) = history(range).groupBy { it.author }
        .filter { (a, c) -> q.isBlank() || a.contains(q, true) || c.first().email.contains(q, true) }
        .map { (a, c) -> mapOf("author" to a, "email" to c.first().email, "commits" to c.size) }.sortedByDescending { it["commits"] as Int }.take(limit)

    /**
     * A null author answers 400, and an author without commits in the range answers 404. Callers
     * that divide by the commit count rely on the list being non-empty.
     */
    private suspend fun need(range: DashboardRange, author: String?): List<GitCommit> =
        of(range, author ?: throw ModelException("DASHBOARD_NO_AUTHOR", "Name an author.", 400))
            .ifEmpty { throw ModelException("DASHBOARD_NO_AUTHOR", "No commits by $author in this range.", 404) }

    /**
     * The stats carry the author string as it was asked for, name or email.
     */
    suspend fun summary(range: DashboardRange, author: String?) = authorStats(author.orEmpty(), need(range, author))

    suspend fun impact(range: DashboardRange, author: String?, limit: Int) = fileStats(need(range, author)).sortedByDescending { it.churn }.take(limit)

    /** How big the author's commits are, the shape a reviewer meets. */
    suspend fun review(range: DashboardRange, author: String?) = need(range, author).let { c ->
        mapOf("commits" to c.size, "averageLines" to c.sumOf { it.churn } / c.size, "largest" to c.maxOf { it.churn }, "averageFiles" to c.sumOf { it.files.size }.toDouble() / c.size)
    }

    /** Files the author changed again and again: rework. */
    suspend fun rework(range: DashboardRange, author: String?, limit: Int) = fileStats(need(range, author)).filter { it.commits > 1 }.sortedByDescending { it.commits }.take(limit)

    suspend fun scores(range: DashboardRange, author: String?) = scoresOf(need(range, author))

    private fun scoresOf(c: List<GitCommit>): Map<String, Any?> {
        // Active days are distinct UTC calendar days. Example: 6 commits on 3 days with 450 lines
        // give 2.0 commits a day and 75 lines a commit (integer division).
        val days = c.map { it.time / 86_400 }.toSet().size
        return mapOf("commits" to c.size, "activeDays" to days, "commitsPerDay" to c.size.toDouble() / days, "linesPerCommit" to c.sumOf { it.churn } / c.size,
            "testShare" to c.count { x -> x.files.any { isTest(it.path) } }.toDouble() / c.size)
    }

    suspend fun footprint(range: DashboardRange, author: String?) = areasOf(need(range, author))

    suspend fun work(range: DashboardRange, author: String?) = workMix(need(range, author))

    /** People who changed the same files as the author, by files shared. */
    suspend fun collaborators(range: DashboardRange, author: String?, limit: Int): List<Map<String, Any?>> {
        val mine = need(range, author).flatMap { c -> c.files.map { it.path } }.toSet()
        // Commits by the author, matched by name or email, are left out. The rest are grouped by
        // name and counted by distinct paths shared with the author's files.
        return history(range).filter { it.author != author && it.email != author }.groupBy { it.author }
            .map { (a, c) -> mapOf("author" to a, "sharedFiles" to c.flatMap { x -> x.files.map { it.path } }.toSet().intersect(mine).size) }
            .filter { it["sharedFiles"] as Int > 0 }.sortedByDescending { it["sharedFiles"] as Int }.take(limit)
    }

    suspend fun insights(range: DashboardRange, author: String?) = authorInsights(range, author, null)

    /**
     * Filters by area, exact path and kind, then pages newest first, skipping page × limit
     * commits.
     */
    suspend fun commits(range: DashboardRange, author: String?, limit: Int, page: Int, area: String?, file: String?, kind: String?) =
        need(range, author).filter { c -> (area == null || c.files.any { area(it.path) == area }) && (file == null || c.files.any { it.path == file }) && (kind == null || kind(c.subject) == kind) }
            .drop(page.coerceAtLeast(0) * limit).take(limit).map { mapOf("sha" to it.sha, "time" to it.time, "subject" to it.subject, "kind" to kind(it.subject), "lines" to it.churn) }

    /**
     * Either author lacking commits answers as `need` does.
     */
    suspend fun compare(range: DashboardRange, author: String?, with: String) = mapOf("author" to summary(range, author), "with" to summary(range, with))

    /**
     * Unlike `summary`, a person with no commits gets zero counts and null dates rather than an
     * error.
     */
    suspend fun team(range: DashboardRange, persons: List<String>) = persons.map { p -> authorStats(p, of(range, p)) }

    /**
     * Null for a person without commits, because scoresOf divides by the count.
     */
    suspend fun teamScores(range: DashboardRange, persons: List<String>) = persons.associateWith { p -> of(range, p).let { if (it.isEmpty()) null else scoresOf(it) } }

    suspend fun commit(range: DashboardRange, sha: String, limit: Int): Map<String, Any?> {
        // The sha is looked up in the whole history, not in [range]. An unknown sha gives an empty
        // log and a 404.
        val c = history(DashboardRange(null), sha).firstOrNull() ?: throw ModelException("DASHBOARD_NO_COMMIT", "No commit $sha.", 404)
        // Files are cut to [limit]; totalFiles keeps the full count.
        return mapOf("sha" to c.sha, "author" to c.author, "time" to c.time, "subject" to c.subject, "kind" to kind(c.subject), "files" to c.files.take(limit), "totalFiles" to c.files.size)
    }

    /**
     * `current` is the abbreviated HEAD ref, which is "HEAD" when detached; `branches` lists local
     * branches by short name.
     */
    suspend fun branches(): Map<String, Any?> = mapOf(
        "current" to git("rev-parse", "--abbrev-ref", "HEAD").trim(),
        "branches" to git("branch", "--format=%(refname:short)").lines().filter { it.isNotBlank() },
    )

    /** Switches the work tree to [name]; git refuses when local changes would be lost. */
    suspend fun selectBranch(name: String): Map<String, Any?> {
        // A name starting with "-" would reach git as an option, so it is refused along with blank
        // names.
        if (name.isBlank() || name.startsWith("-")) throw ModelException("DASHBOARD_BAD_BRANCH", "Name a branch.", 400)
        // git's refusal, such as local changes in the way, comes back as 400 with its message.
        git("switch", name)
        return branches()
    }

    class Avatar(private val type: String, private val data: ByteArray) {
        fun contentType() = type
        fun bytes() = data
    }

    /**
     * The content type is always PNG; without an avatar the result is null.
     */
    fun avatar(range: DashboardRange, author: String): Avatar? = github.avatar(author)?.let { Avatar("image/png", it) }

    fun githubAccount(range: DashboardRange, author: String) = mapOf("author" to author, "login" to github.login(author))

    fun setGithubAccount(range: DashboardRange, author: String, login: String) = github.setLogin(author, login).let { githubAccount(range, author) }

    /** The author's numbers, and the model's reading of them as a note. */
    suspend fun authorInsights(range: DashboardRange, author: String?, prompt: String?): Map<String, Any?> {
        // summary and need each run git log, so the history is read twice.
        val facts = summary(range, author)
        val mix = workMix(need(range, author))
        // The facts go into the prompt as their toString text after the prompt words. The blocking
        // chat call runs interruptibly on the IO pool.
        val note = runInterruptible(Dispatchers.IO) { model.chat("${prompt ?: "Give insights about this author's work."}\n$facts\n$mix") }
        return mapOf("summary" to facts, "note" to note)
    }

    suspend fun reviewAuthor(range: DashboardRange, author: String?, prompt: String?, fresh: Boolean) =
        authorInsights(range, author, prompt ?: "Review this author's work.")

    suspend fun chatAuthor(range: DashboardRange, author: String?, question: String, history: List<String>, about: String?): Map<String, Any?> {
        // Checked before git runs.
        if (question.isBlank()) throw ModelException("DASHBOARD_NO_QUESTION", "Ask a question.", 400)
        val facts = summary(range, author)
        // The prompt lines, in order, are the earlier history, the optional topic, the facts and
        // the question.
        val answer = runInterruptible(Dispatchers.IO) { model.chat((history + listOfNotNull(about, "$facts", question)).joinToString("\n")) }
        return mapOf("summary" to facts, "answer" to answer)
    }

    /** Runs [work] in the background as a turn whose events can be followed, and resumed, by id. */
    private fun startTurn(work: suspend () -> Map<String, Any?>): String {
        val id = UUID.randomUUID().toString()
        val events = TurnLog<TurnEvent>()
        // The log is registered before the work starts, so a follower asking straight after gets
        // it.
        turns[id] = events
        scope.launch {
            // Success adds the result as JSON in an "answer" event, then a "done" event. Failure
            // adds one "error" event with the exception message. Both closing events pass true to
            // the log.
            runCatching { work() }.onSuccess { events.add(TurnEvent("answer", Json.mapper.writeValueAsString(it))); events.add(TurnEvent("done", ""), true) }
                .onFailure { events.add(TurnEvent("error", it.message.orEmpty()), true) }
        }
        // The id returns at once; the work runs afterwards.
        return id
    }

    fun startReview(range: DashboardRange, author: String?, prompt: String?, fresh: Boolean) = startTurn { reviewAuthor(range, author, prompt, fresh) }

    fun startChat(range: DashboardRange, author: String?, question: String, history: List<String>, about: String?) =
        startTurn { chatAuthor(range, author, question, history, about) }

    /** The turn's events after [after] (numbered from 1), until it ends; null for an unknown turn. */
    fun turnEvents(turn: String, after: Long): Flow<Pair<Long, TurnEvent>>? =
        turns[turn]?.follow(after.coerceAtLeast(0).toInt())?.map { (i, e) -> i + 1L to e }
}

/**
 * The reified type's Java class is passed to receive.
 */
suspend inline fun <reified T : Any> ApplicationCall.receiveBody(): T = receive(T::class.java)

/** Streams [events] as server-sent events, each written by [each]. */
suspend fun <T> ApplicationCall.streamEvents(events: Flow<T>, each: suspend (EventSink, T) -> Unit) =
    stream(this) { sink -> events.collect { each(sink, it) } }

