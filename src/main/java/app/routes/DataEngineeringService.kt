/*
 * Serves three features over the open folder. Lineage: `graph` walks the `.sql` files and makes
 * nodes for models, tests, sources and missing refs, with edges from each input to its reader;
 * `lineage`, `impact` and the SVG `lineagePage` cut this graph with the breadth-first `reach`.
 * Queries: `connect` opens a SQLite file inside the folder read-only, on which relations are
 * listed and described and a query is compiled or run with a row cap. Charts: `chartCheck`
 * validates rows and axes, `chartPage` draws them, and `visualize` chains a run and a chart. The
 * folder and its files are read again on each call.
 */
package app.routes

import com.altatix.dataengineering.ChartRequest
import com.altatix.dataengineering.DescribeRequest
import com.altatix.dataengineering.ImpactRequest
import com.altatix.dataengineering.LineageRequest
import com.altatix.dataengineering.ReadRequest
import com.altatix.dataengineering.VisualizeRequest
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.lineage.Direction
import dev.langchain4j.model.chat.ChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.sqlite.SQLiteConfig
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText

/**
 * Data engineering on the open folder: its SQL models (each `.sql` file a model, dbt-style, reading
 * others through `ref('x')`, `source('s', 't')` or their plain table names), their lineage and the
 * impact of a change, and read-only queries on a local SQLite database file of the folder, with a
 * chart page of the rows. Words-to-chart goes through [model]; its answer is attached as a note.
 */
class DataEngineeringService(private val root: () -> Path?, private val model: ChatModel) {

    /**
     * Databases are folder-relative paths with `/` separators.
     */
    data class Connector(val id: String, val name: String, val available: Boolean, val databases: List<String>, val note: String)
    /**
     * The kinds used here are "model", "test", "source" and "missing"; the path is null for the
     * last two.
     */
    data class Node(val id: String, val kind: String, val path: String?)
    /**
     * Points from an input to the model or test that reads it.
     */
    data class Edge(val from: String, val to: String)
    data class Lineage(val nodes: List<Node>, val edges: List<Edge>)
    /**
     * Distance counts edges from the changed model.
     */
    data class Affected(val model: String, val path: String?, val distance: Int)
    data class Impact(val model: String, val affected: List<Affected>)
    data class Relation(val name: String, val type: String)
    data class Column(val name: String, val type: String, val nullable: Boolean, val primaryKey: Boolean)
    data class Description(val relation: String, val type: String, val columns: List<Column>, val rowCount: Long)
    data class Prepared(val columns: List<String>, val parameters: Int)
    /**
     * Truncated when the query had more rows than the limit. The elapsed time includes compiling
     * the query.
     */
    data class ReadResult(val columns: List<String>, val rows: List<List<Any?>>, val truncated: Boolean, val elapsedMs: Long)
    data class ChartCheck(val ok: Boolean, val x: String, val y: List<String>, val problems: List<String>)

    /**
     * Read on every call, so each operation uses the folder open at that moment; with none open,
     * the answer is 409.
     */
    private fun folder(): Path = root() ?: throw HttpException(409, "Open a folder first: its SQL models and databases are read.")

    /** The local engine and the database files it can open in the folder. */
    suspend fun connectors(): List<Connector> = runInterruptible(Dispatchers.IO) {
        val dir = folder()
        /**
         * Files are matched by extension in any case, outside the SKIP folders, in sorted path
         * order.
         */
        val databases = walk(dir) { it.extension.lowercase() in DB_EXTENSIONS }.map { dir.relativize(it).invariantSeparatorsPathString }
        listOf(Connector("sqlite", "SQLite (local files)", true, databases, "Reads are run on a read-only connection."))
    }

    // ---- lineage ----

    private class Graph(val nodes: Map<String, Node>, val edges: Set<Edge>)

    /** Every model of the folder, its test nodes and its sources, with an edge from each input to its reader. */
    private fun graph(withTests: Boolean): Graph {
        val dir = folder()
        val files = walk(dir) { it.extension.lowercase() == "sql" }
        /**
         * A file is a test when any folder of its relative path is named "tests".
         */
        val isTest = { p: Path -> dir.relativize(p).any { it.name == "tests" } }
        /**
         * Models are keyed by file name without extension; of two files with one name, the later
         * in sorted order wins.
         */
        val models = files.filterNot(isTest).associateBy { it.nameWithoutExtension }
        val nodes = LinkedHashMap<String, Node>()
        /**
         * Models go in first, so the putIfAbsent calls below never change their kind.
         */
        models.forEach { (name, p) -> nodes[name] = Node(name, "model", dir.relativize(p).invariantSeparatorsPathString) }
        val edges = LinkedHashSet<Edge>()
        /**
         * Test files are read only when they are asked for.
         */
        val readers = models.values + if (withTests) files.filter(isTest) else emptyList()
        for (file in readers) {
            val reader = file.nameWithoutExtension
            // A test named like a model replaces that model's node.
            if (isTest(file)) nodes[reader] = Node(reader, "test", dir.relativize(file).invariantSeparatorsPathString)
            // Comments are removed, so references in commented-out SQL add no edges.
            val sql = stripComments(file.readText())
            // The ref target need not exist; if it does not, it becomes a missing node below.
            REF.findAll(sql).forEach { edges += Edge(it.groupValues[1], reader) }
            SOURCE.findAll(sql).forEach {
                // source('raw', 'orders') becomes the node "raw.orders".
                val id = "${it.groupValues[1]}.${it.groupValues[2]}"
                nodes.putIfAbsent(id, Node(id, "source", null))
                edges += Edge(id, reader)
            }
            // Plain SQL names a table after FROM/JOIN; it is an input when a model has that name.
            TABLE.findAll(sql).map { it.groupValues[1].substringAfterLast('.').trim('"', '`') }
                .filter { it in models && it != reader }.forEach { edges += Edge(it, reader) }
        }
        // A ref to a model the folder lacks still shows, as a missing node.
        edges.flatMap { listOf(it.from, it.to) }.forEach { nodes.putIfAbsent(it, Node(it, "missing", null)) }
        return Graph(nodes, edges)
    }

    /** The whole graph, or the part within [LineageRequest.depth] steps of the focus in its direction. */
    suspend fun lineage(request: LineageRequest): Lineage = runInterruptible(Dispatchers.IO) {
        val graph = graph(request.tests)
        // Without a focus, the whole graph is returned.
        val focus = request.focus ?: return@runInterruptible Lineage(graph.nodes.values.toList(), graph.edges.toList())
        // Any node id can be the focus, including a source or missing one.
        if (focus !in graph.nodes) throw HttpException(404, "No model named $focus in the folder.")
        val direction = request.direction ?: Direction.BOTH
        val keep = mutableSetOf(focus)
        // Both directions are followed unless one is chosen; `keep` holds the focus plus
        // everything reached.
        if (direction != Direction.DOWNSTREAM) keep += reach(graph, focus, request.depth, upstream = true).keys
        if (direction != Direction.UPSTREAM) keep += reach(graph, focus, request.depth, upstream = false).keys
        // An edge stays when both of its ends are kept. For a → b → c with focus c, upstream,
        // depth 1, the result is b, c and the edge b → c.
        Lineage(graph.nodes.values.filter { it.id in keep }, graph.edges.filter { it.from in keep && it.to in keep })
    }

    /** Breadth-first from [start] along the edges (backwards when [upstream]), with each node's distance. */
    private fun reach(graph: Graph, start: String, depth: Int, upstream: Boolean): Map<String, Int> {
        // Insertion order keeps nodes in the order they were reached.
        val seen = LinkedHashMap<String, Int>()
        var frontier = listOf(start)
        // A depth of 0 or less reaches nothing.
        for (step in 1..depth) {
            // Already-reached nodes and the start are dropped, so a cycle ends the walk. For a →
            // b, b → c and a → c starting from a, step 1 holds b and c, step 2 adds nothing, and c
            // keeps distance 1.
            frontier = frontier.flatMap { id ->
                graph.edges.filter { (if (upstream) it.to else it.from) == id }.map { if (upstream) it.from else it.to }
            }.filter { it != start && it !in seen }.distinct()
            frontier.forEach { seen[it] = step }
            // An empty frontier stops the loop, so a depth of Int.MAX_VALUE also ends.
            if (frontier.isEmpty()) break
        }
        return seen
    }

    /** The lineage as a page: one column per distance from the sources, edges drawn between boxes. */
    suspend fun lineagePage(request: LineageRequest): String {
        val lineage = try {
            lineage(request)
        } catch (e: Exception) {
            // A lineage failure, such as an unknown focus, is drawn as an error page instead of
            // being thrown.
            return page("Lineage", "<p class=error>${esc(e.message)}</p>")
        }
        val level = HashMap<String, Int>()
        // A node's column is the longest chain of kept edges leading to it, memoised in `level`.
        // `seen` holds the path so far, so a cycle is cut instead of recursing forever. For a → b
        // → c plus a → c, c sits in column 2.
        fun levelOf(id: String, seen: Set<String> = emptySet()): Int = level.getOrPut(id) {
            lineage.edges.filter { it.to == id && it.from !in seen }.maxOfOrNull { levelOf(it.from, seen + id) + 1 } ?: 0
        }
        val pos = HashMap<String, Pair<Int, Int>>()
        // Boxes are placed 200 apart by column and 60 apart by row within a column, so column 2,
        // row 1 is at (420, 80).
        lineage.nodes.groupBy { levelOf(it.id) }.forEach { (col, nodes) -> nodes.forEachIndexed { row, n -> pos[n.id] = 20 + col * 200 to 20 + row * 60 } }
        val svg = StringBuilder()
        lineage.edges.forEach { e ->
            val (x1, y1) = pos.getValue(e.from)
            val (x2, y2) = pos.getValue(e.to)
            // Each edge runs from the middle of the source box's right side (boxes are 150 × 36)
            // to the middle of the target's left side, ending in arrowhead marker `a`.
            svg.append("<line x1='${x1 + 150}' y1='${y1 + 18}' x2='$x2' y2='${y2 + 18}' stroke='#888' marker-end='url(#a)'/>")
        }
        lineage.nodes.forEach { n ->
            val (x, y) = pos.getValue(n.id)
            // Unlisted kinds, such as missing, take the default colour.
            val fill = mapOf("model" to "#dbeafe", "source" to "#dcfce7", "test" to "#fef9c3").getOrDefault(n.kind, "#fee2e2")
            svg.append("<g class='node ${n.kind}'><rect x='$x' y='$y' width='150' height='36' rx='4' fill='$fill' stroke='#555'/>")
            svg.append("<text x='${x + 8}' y='${y + 22}' font-size='12'>${esc(n.id)}</text></g>")
        }
        // Leaves room for the farthest box plus a margin; an empty lineage gives 200 × 60.
        val w = (pos.values.maxOfOrNull { it.first } ?: 0) + 200
        val h = (pos.values.maxOfOrNull { it.second } ?: 0) + 60
        return page("Lineage", "<svg width='$w' height='$h'><defs><marker id='a' markerWidth='8' markerHeight='8' refX='8' refY='4' orient='auto'>" +
            "<path d='M0,0 L8,4 L0,8 z' fill='#888'/></marker></defs>$svg</svg>")
    }

    /** Every model and test downstream of [ImpactRequest.model], nearest first. */
    suspend fun impact(request: ImpactRequest): Impact = runInterruptible(Dispatchers.IO) {
        // Tests are included so that affected tests are listed too.
        val graph = graph(withTests = true)
        if (request.model !in graph.nodes) throw HttpException(404, "No model named ${request.model} in the folder.")
        // The depth is unbounded. sortedBy is stable, so nodes at one distance keep their
        // breadth-first order.
        val affected = reach(graph, request.model, Int.MAX_VALUE, upstream = false)
            .map { (id, d) -> Affected(id, graph.nodes[id]?.path, d) }.sortedBy { it.distance }
        Impact(request.model, affected)
    }

    // ---- the local engine ----

    /** A connection to the bound database file, read-only so a query cannot change it. */
    private fun <T> connect(binding: Binding, block: (Connection) -> T): T {
        if (binding.connector != "sqlite") throw HttpException(400, "Unknown connector ${binding.connector}: the local engine is sqlite.")
        val dir = folder()
        // normalize folds `..`, so "../x.db" lands outside the folder and fails the startsWith
        // check, as does an absolute path elsewhere.
        val file = dir.resolve(binding.database).normalize()
        if (binding.database.isBlank() || !file.startsWith(dir) || !file.isRegularFile()) {
            throw HttpException(404, "No database file ${binding.database} in the open folder.")
        }
        // SQLite rejects writes on this connection, and the error comes back through the catch
        // below.
        val config = SQLiteConfig().apply { setReadOnly(true) }
        return try {
            // `use` closes the connection when the block ends or throws. SQL errors raised inside
            // the block also become 400.
            DriverManager.getConnection("jdbc:sqlite:$file", config.toProperties()).use(block)
        } catch (e: SQLException) {
            // The database's own message: a bad query is the caller's to fix.
            throw HttpException(400, e.message)
        }
    }

    /**
     * Lists tables and views by name, without SQLite's own sqlite_ tables; generateSequence reads
     * until next() is false.
     */
    private fun relationsOf(c: Connection): List<Relation> = c.prepareStatement(
        "SELECT name, type FROM sqlite_master WHERE type IN ('table', 'view') AND name NOT LIKE 'sqlite_%' ORDER BY name",
    ).use { st -> st.executeQuery().use { rs -> generateSequence { if (rs.next()) Relation(rs.getString(1), rs.getString(2)) else null }.toList() } }

    suspend fun relations(binding: Binding): List<Relation> = runInterruptible(Dispatchers.IO) { connect(binding, ::relationsOf) }

    suspend fun describe(request: DescribeRequest): Description = runInterruptible(Dispatchers.IO) {
        connect(request.binding) { c ->
            // The name is quoted into SQL only once it is known to be one of the database's relations.
            val relation = relationsOf(c).firstOrNull { it.name == request.relation }
                ?: throw HttpException(404, "No table or view ${request.relation} in ${request.binding.database}.")
            // Embedded double quotes are doubled, so my"t becomes "my""t".
            val quoted = "\"" + relation.name.replace("\"", "\"\"") + "\""
            val columns = c.prepareStatement("SELECT name, type, \"notnull\", pk FROM pragma_table_info(?)").use { st ->
                st.setString(1, relation.name)
                st.executeQuery().use { rs ->
                    generateSequence { if (rs.next()) Column(rs.getString(1), rs.getString(2), rs.getInt(3) == 0, rs.getInt(4) > 0) else null }.toList()
                }
            }
            // A full count, which scans the whole relation.
            val count = c.createStatement().use { it.executeQuery("SELECT count(*) FROM $quoted").use { rs -> rs.next(); rs.getLong(1) } }
            Description(relation.name, relation.type, columns, count)
        }
    }

    /** Compiles the query without running it: its result columns and how many parameters it takes. */
    suspend fun prepare(request: ReadRequest): Prepared = runInterruptible(Dispatchers.IO) {
        connect(request.binding) { c ->
            c.prepareStatement(request.sql).use { st ->
                val meta = st.metaData
                // When the driver gives no metadata, as for a statement without result columns,
                // the column list is empty.
                Prepared((1..(meta?.columnCount ?: 0)).map { meta.getColumnLabel(it) }, st.parameterMetaData.parameterCount)
            }
        }
    }

    suspend fun run(request: ReadRequest): ReadResult = runInterruptible(Dispatchers.IO) { read(request) }

    private fun read(request: ReadRequest): ReadResult = connect(request.binding) { c ->
        val started = System.nanoTime()
        // Fetching one row past the limit shows whether more rows exist without reading the rest.
        // The limit is clamped to 1..10000, so 0 reads 1 and 50000 reads 10000. Timing starts
        // before the statement is prepared.
        c.prepareStatement(request.sql).use { st ->
            st.maxRows = request.limit.coerceIn(1, MAX_ROWS) + 1
            st.executeQuery().use { rs -> rows(rs, request.limit.coerceIn(1, MAX_ROWS), started) }
        }
    }

    private fun rows(rs: ResultSet, limit: Int, started: Long): ReadResult {
        val n = rs.metaData.columnCount
        val columns = (1..n).map { rs.metaData.getColumnLabel(it) }
        val rows = ArrayList<List<Any?>>()
        var truncated = false
        while (rs.next()) {
            // The extra row only sets the flag. With limit 2 and three rows, two are kept and
            // truncated is true; with exactly two rows it stays false.
            if (rows.size == limit) { truncated = true; break }
            // Values are kept as the driver returns them.
            rows += (1..n).map { rs.getObject(it) }
        }
        // Whole milliseconds.
        return ReadResult(columns, rows, truncated, (System.nanoTime() - started) / 1_000_000)
    }

    // ---- charts ----

    /** Whether the rows can be charted: [ChartRequest.x] must be a column, each y a numeric one. */
    fun chartCheck(request: ChartRequest): ChartCheck {
        val problems = mutableListOf<String>()
        if (request.columns.isEmpty()) problems += "There are no columns."
        // A blank x takes the first column.
        val x = request.x.ifBlank { request.columns.firstOrNull().orEmpty() }
        if (x.isNotEmpty() && x !in request.columns) problems += "No column $x for the x axis."
        // A column is numeric when every row holds a number or numeric string at its index. With
        // no rows no column is numeric, so empty results fail the check.
        val numeric = request.columns.indices.filter { i -> request.rows.isNotEmpty() && request.rows.all { it.getOrNull(i).asNumber() != null } }
            .map { request.columns[it] }
        // An unnamed y takes every numeric column except x. For columns month, sales and note with
        // numeric months and x = month, y is sales alone.
        val y = request.y.ifEmpty { numeric.filter { it != x } }
        if (y.isEmpty()) problems += "No numeric column for the y axis."
        // Each requested y must be numeric on every row.
        y.filter { it !in numeric }.forEach { problems += "Column $it is not numeric on every row." }
        if (request.kind !in CHART_KINDS) problems += "Unknown chart kind ${request.kind} (${CHART_KINDS.joinToString()})."
        return ChartCheck(problems.isEmpty(), x, y, problems)
    }

    /** The rows as a bar or line chart (inline SVG), with the check's problems in place of a chart when any. */
    fun chartPage(request: ChartRequest, note: String? = null): String {
        val check = chartCheck(request)
        val title = request.title.ifBlank { "Chart" }
        val noteHtml = note?.let { "<p class=note>${esc(it)}</p>" }.orEmpty()
        // When there are problems, the page lists them instead of a chart.
        if (!check.ok) return page(title, "<ul class=error>${check.problems.joinToString("") { "<li>${esc(it)}</li>" }}</ul>$noteHtml")
        val xi = request.columns.indexOf(check.x)
        // check.ok proves that each y value parses, which the `!!` relies on.
        val series = check.y.map { name -> request.columns.indexOf(name).let { i -> request.rows.map { it[i].asNumber()!! } } }
        // The scale's top is the largest value, or 1.0 when none is positive, which avoids
        // dividing by zero.
        val max = series.flatten().maxOrNull()?.takeIf { it > 0 } ?: 1.0
        val w = 640
        val h = 320
        // Each row gets a slot of equal width.
        val step = w.toDouble() / request.rows.size.coerceAtLeast(1)
        val colors = listOf("#2563eb", "#16a34a", "#dc2626", "#9333ea")
        val svg = StringBuilder()
        series.forEachIndexed { s, values ->
            val color = colors[s % colors.size]
            if (request.kind == "line") {
                // Points sit at slot centres with y = 320 − v/max·320, so v = 50 with max 200
                // lands at 240.
                val points = values.mapIndexed { i, v -> "${(i + 0.5) * step},${h - v / max * h}" }.joinToString(" ")
                svg.append("<polyline fill='none' stroke='$color' stroke-width='2' points='$points'/>")
            } else {
                // Each slot's middle 80% is split among the series. With 2 series over 10 rows,
                // the step is 64, the bar width is 25.6, and series 1 of row 0 starts at 32.
                val bw = step / series.size * 0.8
                values.forEachIndexed { i, v ->
                    svg.append("<rect x='${i * step + s * bw + step * 0.1}' y='${h - v / max * h}' width='$bw' height='${v / max * h}' fill='$color'><title>${esc(v.toString())}</title></rect>")
                }
            }
        }
        // x labels go under each slot, taken from the x column and escaped.
        request.rows.forEachIndexed { i, row -> svg.append("<text x='${(i + 0.5) * step}' y='${h + 16}' font-size='11' text-anchor='middle'>${esc(row.getOrNull(xi)?.toString())}</text>") }
        // Legend colours cycle the same way as the series colours.
        val legend = check.y.mapIndexed { s, n -> "<span style='color:${colors[s % colors.size]}'>&#9632; ${esc(n)}</span>" }.joinToString(" ")
        return page(title, "<p>$legend</p><svg class=chart width='$w' height='${h + 24}'>$svg</svg>$noteHtml")
    }

    /** Runs the query and charts it; the words of [VisualizeRequest.prompt] go to the model, whose answer is a note. */
    suspend fun visualize(request: VisualizeRequest): String {
        val result = try {
            run(ReadRequest(request.binding, request.sql))
        } catch (e: HttpException) {
            // Query failures become an error page; other exceptions propagate.
            return page("Visualize", "<p class=error>${esc(e.message)}</p>")
        }
        // The model is asked only when the prompt is non-blank.
        val note = request.prompt.takeIf { it.isNotBlank() }?.let {
            runInterruptible(Dispatchers.IO) { model.chat("Chart the columns ${result.columns} of this query as asked: $it\n${request.sql}") }
        }
        // The axes and kind take ChartRequest's defaults; the model's answer is shown only as a
        // note and does not shape the chart.
        return chartPage(ChartRequest(title = request.prompt, columns = result.columns, rows = result.rows), note)
    }

    /**
     * The title is escaped but the body is inserted as is, so callers escape their own text.
     */
    private fun page(title: String, body: String) =
        "<!doctype html><html><head><meta charset=utf-8><title>${esc(title)}</title>" +
            "<style>body{font-family:sans-serif;margin:16px}.error{color:#b91c1c}.note{color:#555}</style></head>" +
            "<body><h1>${esc(title)}</h1>$body</body></html>"

    private companion object {
        val DB_EXTENSIONS = setOf("db", "sqlite", "sqlite3")
        val CHART_KINDS = listOf("bar", "line")
        const val MAX_ROWS = 10_000
        /**
         * These folders are skipped at any depth of the walk.
         */
        val SKIP = setOf(".git", "node_modules", "target", "build", ".venv", "venv", "dbt_packages")
        /**
         * Matches {{ ref('x') }} with either quote; group 1 is the model name.
         */
        val REF = Regex("""\{\{\s*ref\(\s*['"]([^'"]+)['"]\s*\)\s*}}""")
        /**
         * Two arguments: the source name and the table.
         */
        val SOURCE = Regex("""\{\{\s*source\(\s*['"]([^'"]+)['"]\s*,\s*['"]([^'"]+)['"]\s*\)\s*}}""")
        /**
         * Matches FROM or JOIN in any case and the identifier after it, including dots, quotes and
         * backticks.
         */
        val TABLE = Regex("""(?i)\b(?:from|join)\s+([A-Za-z_][\w."`]*)""")

        /**
         * Files.walk is closed by `use`. Skipped folders are still walked but their files are
         * dropped by `visible`, and sorting fixes the order.
         */
        fun walk(dir: Path, keep: (Path) -> Boolean): List<Path> = Files.walk(dir).use { s ->
            s.filter { p -> visible(p, dir) && p.isRegularFile() && keep(p) }.sorted().toList()
        }

        /**
         * True when no segment of the relative path is a SKIP folder.
         */
        private fun visible(p: Path, dir: Path) = dir.relativize(p).none { it.name in SKIP }

        /**
         * Line comments are removed first, then block comments, which may span lines.
         */
        fun stripComments(sql: String) = sql.replace(Regex("--[^\n]*"), "").replace(Regex("(?s)/\\*.*?\\*/"), "")

        /**
         * "3.5" gives 3.5; "abc" and null give null.
         */
        fun Any?.asNumber(): Double? = when (this) {
            is Number -> toDouble()
            is String -> toDoubleOrNull()
            else -> null
        }

        /**
         * `&` is replaced first so the entities added after it are not escaped again. Double
         * quotes are left as they are, since attributes here use single quotes.
         */
        fun esc(text: String?) = text.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
    }
}
