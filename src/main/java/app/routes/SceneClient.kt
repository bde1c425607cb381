/*
 * Answers the scene requests for the open folder. Functions, walks, the tour and impact go to the
 * injected services. SQL tables, git history and infrastructure files are read straight from the
 * folder. Every folder-reading method first calls folder(), which fails with 409 when nothing is
 * open. File listing and reading run through runInterruptible on the IO dispatcher, so a cancelled
 * request stops the blocking work. loadSource builds on listServices, which builds on findRoot, so
 * a service lookup rescans the whole folder each time.
 */
package app.routes

import com.altatix.client.fileview.FileText
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.FileChurn
import com.altatix.client.response.FunctionScene
import com.altatix.client.response.HistoryCommit
import com.altatix.client.response.HistoryScene
import com.altatix.client.response.InfraScene
import com.altatix.client.response.InfraService
import com.altatix.client.response.SchemaColumn
import com.altatix.client.response.SchemaLink
import com.altatix.client.response.SchemaScene
import com.altatix.client.response.SchemaTable
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceRender
import com.altatix.client.response.ServiceScene
import com.altatix.client.response.TourResponse
import com.altatix.client.response.WalkEvaluation
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.workspace.SourceFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The scenes of the open folder, over the one index: functions and walks (through [walkthroughs]),
 * the code map's tour and impact ([codemap]), and what the index does not hold, read from the
 * folder itself: SQL tables, git history, infrastructure files (compose files through [fileViews]).
 */
class SceneClient(
    private val index: CallChainFetcher,
    private val codemap: CodemapService,
    private val walkthroughs: WalkthroughService,
    private val fileViews: FileViewService,
) {
    /**
     * Returns the open folder, or answers 409 when no folder is open; every method that reads the
     * folder starts here.
     */
    private fun folder(): Path = index.root() ?: throw HttpStatusException(409, "Open a folder first.")

    /** The folder's files under [under] ("" for all), relative with '/'. */
    private suspend fun files(folder: Path, under: String): List<String> {
        // Slashes are trimmed so "/infra/" and "infra" select the same files; an empty value keeps
        // every file.
        val dir = under.trim('/')
        return runInterruptible(Dispatchers.IO) { SourceFiles.list(folder) }.filter { dir.isEmpty() || it.startsWith("$dir/") }
    }

    private suspend fun text(folder: Path, file: String): String? =
        runInterruptible(Dispatchers.IO) { SourceFiles.readText(folder.resolve(file))?.toString(Charsets.UTF_8) }

    /** The infrastructure files under [root] and the services their compose files declare. */
    suspend fun findRoot(root: String): InfraScene {
        val folder = folder()
        // Matches Dockerfiles, compose files, Terraform files, a Procfile, and any YAML under a
        // k8s, kubernetes, helm or deploy folder at any depth.
        val infra = files(folder, root).filter { file ->
            val name = file.substringAfterLast('/')
            name.startsWith("Dockerfile") || name.endsWith(".dockerfile") || isCompose(name) || name.endsWith(".tf") || name == "Procfile" ||
                Regex("(^|/)(k8s|kubernetes|helm|deploy)/.*\\.ya?ml$").containsMatchIn(file)
        }
        // Only compose files contribute services; a file whose text comes back null adds none.
        val services = infra.filter { isCompose(it.substringAfterLast('/')) }.flatMap { file ->
            val text = text(folder, file) ?: return@flatMap emptyList()
            // A compose file that cannot be read adds no services; the file is still listed.
            runCatching { fileViews.compose(FileText(file, text)).services }.getOrDefault(emptyList()).map { InfraService(file, it) }
        }
        return InfraScene(folder.toString(), infra, services)
    }

    /**
     * "docker-compose.prod.yml" and "compose.yaml" match, while "compose.json" and
     * "my-compose.yml" do not.
     */
    private fun isCompose(name: String) = Regex("^(docker-)?compose(\\.[\\w-]+)?\\.ya?ml$").matches(name)

    suspend fun listServices(): List<InfraService> = findRoot("").services

    /** The service named [source], with the indexed files under its build folder and their entry points. */
    suspend fun loadSource(source: String): ServiceScene {
        // The first service with this name wins, in file order, when several compose files declare
        // it.
        val service = listServices().firstOrNull { it.service.name == source } ?: throw HttpStatusException(404, "No compose service $source in the open folder")
        // The build path is taken relative to the compose file: "deploy/compose.yml" with build
        // "../api" gives "api". A top-level compose file with build "." normalizes to "", which
        // the next line reads as the whole folder.
        val build = service.service.build?.let { Path.of(service.file).resolveSibling(it).normalize().toString().replace('\\', '/') }
        // The files come from the index tree rather than a folder listing, so only indexed files
        // are shown.
        val files = if (build == null) emptyList() else index.tree().files.filter { build.isEmpty() || it.startsWith("$build/") }
        // Keeps the tour entries whose file belongs to the service.
        val entries = codemap.tour().entries.filter { it.file in files }
        return ServiceScene(service, files, entries)
    }

    suspend fun evaluateWalk(request: WalkEvalRequest): WalkEvaluation =
        walkthroughs.evaluateWalk(request) ?: throw HttpStatusException(404, "That function is not in the index")

    suspend fun findBySymbol(symbol: String): FunctionScene {
        val structure = walkthroughs.getStructure(symbol) ?: throw HttpStatusException(404, "That function is not in the index")
        // When the index holds no code span for the symbol, the scene carries empty code instead
        // of failing.
        return FunctionScene(structure, index.codeSpan(structure.symbol.id)?.code.orEmpty())
    }

    suspend fun loadTour(): TourResponse = codemap.tour()

    /** Everything calling [symbol] when one is named, else the functions changed between [base] and [head] and their callers. */
    suspend fun impact(base: String?, head: String?, symbol: String?): Any =
        if (symbol != null) codemap.impact(symbol) ?: throw HttpStatusException(404, "That function is not in the index")
        else codemap.impactRange(base, head)

    /** The tables that the SQL files under [root] create, with their keys and the references between them. */
    suspend fun loadSchema(root: String): SchemaScene {
        val folder = folder()
        val tables = mutableListOf<SchemaTable>()
        val links = mutableListOf<SchemaLink>()
        for (file in files(folder, root).filter { it.endsWith(".sql", ignoreCase = true) }) {
            // "--" comments are removed before matching. Their newlines stay, so the line numbers
            // counted below still match the file. Unreadable files are skipped.
            val sql = text(folder, file)?.replace(Regex("--[^\n]*"), "") ?: continue
            // range.last of each match is the opening parenthesis of the column list.
            for (create in CREATE_TABLE.findAll(sql)) {
                // ActivityReader.closing gives the end of the column list; when it returns null,
                // this table is skipped.
                val close = ActivityReader.closing(sql, create.range.last) ?: continue
                val table = unquote(create.groupValues[1])
                val keys = HashSet<String>()
                val references = HashMap<String, String>()
                val columns = mutableListOf<Pair<String, String>>()
                // Whitespace inside each item collapses to single spaces, so the first space
                // always separates a column name from its type.
                for (item in ActivityReader.topLevel(sql.substring(create.range.last + 1, close), ',').map { it.trim().replace(Regex("\\s+"), " ") }) {
                    val upper = item.uppercase()
                    val foreign = FOREIGN_KEY.find(item)
                    when {
                        // A table-level key maps each listed column to the referenced table:
                        // "FOREIGN KEY (a, b) REFERENCES t(x)" gives a→t and b→t.
                        foreign != null -> names(foreign.groupValues[1]).forEach { references[it] = unquote(foreign.groupValues[2]) }
                        "PRIMARY KEY" in upper && (upper.startsWith("PRIMARY") || upper.startsWith("CONSTRAINT")) ->
                            keys += names(item.substringAfter('(').substringBefore(')'))
                        // Other table constraints neither add a column nor change one.
                        Regex("^(CONSTRAINT|UNIQUE|CHECK|INDEX|KEY)\\b").containsMatchIn(upper) -> Unit
                        else -> {
                            // For "user_id INT REFERENCES users(id)", the name is user_id, the
                            // type is INT, and the reference goes to users.
                            val name = unquote(item.substringBefore(' '))
                            // The type is the single word after the name, so "price DECIMAL" gives
                            // DECIMAL; a bare name gives an empty type.
                            columns += name to item.substringAfter(' ', "").split(' ').first()
                            if ("PRIMARY KEY" in upper) keys += name
                            REFERENCES.find(item)?.let { references[name] = unquote(it.groupValues[1]) }
                        }
                    }
                }
                // The table's line is the number of newlines before CREATE, plus one.
                val line = sql.substring(0, create.range.first).count { it == '\n' } + 1
                tables += SchemaTable(table, file, line, columns.map { (name, type) -> SchemaColumn(name, type, name in keys, references[name]) })
                // One link per referencing column, so a table with two foreign keys to the same
                // table gives two links.
                references.forEach { (column, to) -> links += SchemaLink(table, to, column) }
            }
        }
        return SchemaScene(folder.toString(), tables, links)
    }

    /**
     * Strips quotes, backticks and brackets: "[dbo].[users]" becomes dbo.users.
     */
    private fun unquote(name: String) = name.trim().replace(Regex("[\"`\\[\\]]"), "")

    private fun names(list: String) = list.split(',').map(::unquote).filter { it.isNotEmpty() }

    /** The last commits of the open folder with the files each changed, and the files changed most often. */
    suspend fun loadHistory(): HistoryScene {
        val folder = folder()
        val log = runInterruptible(Dispatchers.IO) {
            // Each commit begins with a NUL and its fields are split by the unit separator;
            // --name-only then lists the changed files on the following lines. A null result is
            // answered with 404.
            SourceFiles.git(folder, "log", "-n", "$HISTORY_COMMITS", "--format=%x00%H%x1f%an%x1f%aI%x1f%s", "--name-only")
        } ?: throw HttpStatusException(404, "The open folder has no git history")
        // The text before the first NUL is empty, so the blank filter drops it.
        val commits = log.split('\u0000').filter { it.isNotBlank() }.map { chunk ->
            val lines = chunk.lines()
            // Padding to four fields keeps the destructuring from failing when a header line holds
            // fewer fields.
            val (sha, author, date, message) = lines.first().split('\u001f', limit = 4).let { it + List(4 - it.size) { "" } }
            HistoryCommit(sha, author, date, message, lines.drop(1).filter { it.isNotBlank() })
        }
        // Counts the commits that touched each file, most first and ties by path, so a file
        // changed in 5 commits sorts above one changed in 3.
        val churn = commits.flatMap { it.files }.groupingBy { it }.eachCount()
            .map { (file, count) -> FileChurn(file, count) }.sortedWith(compareBy({ -it.commits }, { it.file }))
        return HistoryScene(folder.toString(), commits, churn)
    }

    /** Traces are recorded by the tracer, which this server does not run: no trace can be found. */
    suspend fun loadTrace(id: String): Any = throw HttpStatusException(404, "No recorded trace ${id.ifEmpty { "(none named)" }}: the tracer is not part of this server")

    /** For each link of a scene, the index's calls from its one end into the other. */
    suspend fun recordEvidence(request: EvidenceRequest): List<LinkEvidence> {
        val graph = index.graph()
        val byId = graph.nodes.associateBy { it.id }
        // A part can name a node by id, file, folder prefix, bare name, or owner-qualified name: a
        // node labelled "save()" with owner Repo matches "save" and "Repo.save".
        fun matches(id: String, part: String): Boolean {
            val node = byId[id] ?: return false
            val name = node.label.removeSuffix("()")
            return part == node.id || part == node.file || node.file.startsWith(part.trimEnd('/') + "/") || part == name || part == "${node.owner}.$name"
        }
        return request.links.map { link ->
            val calls = graph.edges.filter { it.type == "call" && matches(it.from, link.from) && matches(it.to, link.to) }
            // Whether any call exists is decided from every match, but at most MAX_EVIDENCE calls
            // are returned.
            LinkEvidence(link.from, link.to, calls.isNotEmpty(), calls.take(MAX_EVIDENCE))
        }
    }

    /** [diagram] as Mermaid text; participants get short ids, since Mermaid's cannot hold dots or slashes. */
    suspend fun renderSequence(diagram: SequenceDiagram): SequenceRender {
        // Declared participants come first, then any other name a message uses, so ids follow the
        // order of first appearance.
        val participants = (diagram.participants + diagram.messages.flatMap { listOf(it.from, it.to) }).distinct()
        // The ids are p0, p1 and so on, by position in that list.
        val ids = participants.withIndex().associate { (i, name) -> name to "p$i" }
        val text = buildString {
            appendLine("sequenceDiagram")
            // ";", "#" and line breaks in a name or label become spaces, so each participant and
            // message stays on one line of the text.
            participants.forEach { appendLine("    participant ${ids[it]} as ${it.replace(Regex("[;#\n]"), " ")}") }
            diagram.messages.forEach { appendLine("    ${ids[it.from]}->>${ids[it.to]}: ${it.label.replace(Regex("[;#\n]"), " ")}") }
        }
        return SequenceRender(diagram.symbolId, text)
    }

    private companion object {
        /**
         * This is passed to git's -n, so at most this many commits are read.
         */
        const val HISTORY_COMMITS = 100
        const val MAX_EVIDENCE = 50
        /**
         * Case-insensitive, with an optional IF NOT EXISTS; the table name may be quoted,
         * bracketed or schema-qualified.
         */
        val CREATE_TABLE = Regex("(?i)create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?([\\w.\"`\\[\\]]+)\\s*\\(")
        val FOREIGN_KEY = Regex("(?i)foreign\\s+key\\s*\\(([^)]*)\\)\\s*references\\s+([\\w.\"`\\[\\]]+)")
        /**
         * Covers a reference written inline on a column, as opposed to a table-level FOREIGN KEY.
         */
        val REFERENCES = Regex("(?i)references\\s+([\\w.\"`\\[\\]]+)")
    }
}
