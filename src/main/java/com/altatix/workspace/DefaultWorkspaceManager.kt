/*
 * Builds and serves a code index for one open folder, backed by a per-folder SQLite store and an
 * owner file that records which process holds the folder. Opening a folder checks that owner file,
 * claims it with this process's pid and token, and then indexes the folder. Indexing builds a
 * CodeIndex on the IO dispatcher under a mutex, updates the status flow, and emits the files that
 * changed since the previous index of the same folder. Most queries delegate to the current
 * CodeIndex, or to a cached per-commit index for revision views, and answer 409 until a folder is
 * open.
 */
package com.altatix.workspace

import app.routes.CallChainFetcher
import app.routes.GrammarRegistry
import app.routes.HttpStatusException
import app.routes.IndexView
import com.altatix.client.Json
import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.DirEntry
import com.altatix.client.response.DirsResponse
import com.altatix.client.response.FileChange
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.ParseResponse
import com.altatix.client.response.ProjectResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.logindexer.OriginQuery
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The code index of one open folder. Each file a grammar reads is parsed into its functions,
 * types and calls; the results are kept in SQLite at [resolveRoot]`(folder)` so that a rescan
 * parses only the files that changed. `?rev=` views read the files at a git revision instead.
 */
class DefaultWorkspaceManager(private val resolveRoot: (Path) -> Path) : CallChainFetcher {
    /**
     * Serialises index runs, so only one build at a time opens the SQLite store and replaces
     * current and status.
     */
    private val indexing = Mutex()
    /**
     * Volatile because query methods read root and current without taking the mutex, while index
     * writes them.
     */
    @Volatile
    private var root: Path? = null
    @Volatile
    private var current: CodeIndex? = null
    /**
     * Index moves this from idle through indexing to ready or error, and statusFlow exposes every
     * step.
     */
    private val status = MutableStateFlow(IndexStatusResponse("idle", ""))
    /**
     * With no replay, a list emitted while nobody collects is not kept; once 64 lists wait for a
     * slow collector, tryEmit returns false and that list is lost.
     */
    private val changes = MutableSharedFlow<List<FileChange>>(extraBufferCapacity = 64)
    /**
     * Random for each instance and written into the owner file; isReleaseAllowed accepts only this
     * exact string.
     */
    private val releaseToken = UUID.randomUUID().toString()
    // The two revisions read last, by commit.
    private val revisions = object : LinkedHashMap<String, CodeIndex>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CodeIndex>?) = size > 2
    }

    /** Indexes [folder] (without taking it over from another instance) and answers its graph. */
    suspend fun index(folder: Path): GraphResponse = indexing.withLock {
        // Root is set before the build, so rescan and rebuild target this folder even when the
        // build fails.
        root = folder
        status.value = IndexStatusResponse("indexing", folder.toString())
        try {
            // A previous index is compared only when it covers the same folder, so switching
            // folders emits no change list.
            val before = current?.takeIf { it.root == folder.toString() }
            // runInterruptible lets cancelling the caller interrupt the blocking JDBC and file
            // reads.
            val index = runInterruptible(Dispatchers.IO) { build(folder, full = false) }
            current = index
            // Emitted after current is replaced, so a collector reacting to it already reads the
            // new index.
            before?.let { changesBetween(it, index) }?.takeIf { it.isNotEmpty() }?.let(changes::tryEmit)
            status.value = IndexStatusResponse("ready", folder.toString(), snapshotOf(index), index.files.size)
            index.graph()
        } catch (e: Exception) {
            // Current keeps the previous index after a failure, so queries go on answering from
            // it.
            status.value = IndexStatusResponse("error", folder.toString(), message = e.message)
            throw e
        }
    }

    /**
     * The watch flag is passed on as remember, which decides whether the folder joins the recent
     * projects.
     */
    override suspend fun openFolder(dir: Path, watch: Boolean): GraphResponse = open(dir, watch, takeOver = false)

    override suspend fun takeOver(dir: Path, watch: Boolean): GraphResponse = open(dir, watch, takeOver = true)

    /** [remember] lists the folder among the recent projects. */
    private suspend fun open(dir: Path, remember: Boolean, takeOver: Boolean): GraphResponse {
        // Normalising maps the same folder, reached through a relative path or `..`, to the same
        // store and owner file.
        val folder = dir.toAbsolutePath().normalize()
        if (!folder.isDirectory()) throw HttpStatusException(404, "There is no folder at $folder")
        // The owner and project files sit beside the SQLite store, in its parent directory.
        val home = resolveRoot(folder).parent
        runInterruptible(Dispatchers.IO) {
            // A missing or unreadable owner file counts as no holder (pid 0).
            val holder = runCatching { Json.mapper.readTree(Files.readString(home.resolve(OWNER_FILE))) }.getOrNull()
            val holderPid = holder?.path("pid")?.asLong(0) ?: 0
            // Refuses only when the recorded pid belongs to another process that is still alive. A
            // file left by an exited process, or one naming this process, is simply overwritten.
            // With takeOver the check is skipped.
            if (!takeOver && holderPid != 0L && holderPid != ProcessHandle.current().pid() &&
                ProcessHandle.of(holderPid).map(ProcessHandle::isAlive).orElse(false)
            ) {
                throw HttpStatusException(409, "Another wtfcode has this folder open. Take it over to open it here.")
            }
            Files.createDirectories(home)
            Files.writeString(home.resolve(OWNER_FILE), Json.write(mapOf("pid" to ProcessHandle.current().pid(), "token" to releaseToken)))
            if (remember) {
                Files.writeString(home.resolve(PROJECT_FILE), Json.write(mapOf("path" to folder.toString(), "openedAt" to System.currentTimeMillis())))
            }
        }
        // Indexing runs after the IO block, so the suspending mutex in index is not taken inside
        // runInterruptible.
        return index(folder)
    }

    override suspend fun createProject(parent: Path, name: String): Path = runInterruptible(Dispatchers.IO) {
        val clean = name.trim()
        // Rejects empty names, `.`, `..` and any name with a slash; after trimming, " demo "
        // becomes "demo".
        if (clean.isEmpty() || clean == "." || clean == ".." || clean.contains('/') || clean.contains('\\')) {
            throw HttpStatusException(400, "Name the project with a folder name")
        }
        val target = parent.resolve(clean).toAbsolutePath().normalize()
        // An existing target is a 409, so a project is never created inside existing files.
        if (Files.exists(target)) throw HttpStatusException(409, "$target already exists")
        Files.createDirectories(target)
    }

    override fun isReleaseAllowed(token: String): Boolean = token == releaseToken

    override suspend fun release() = runInterruptible(Dispatchers.IO) {
        // With no folder open nothing happens; otherwise the owner file is deleted whatever pid it
        // names.
        root?.let { Files.deleteIfExists(resolveRoot(it).parent.resolve(OWNER_FILE)) }
        // Makes the lambda yield Unit instead of the Boolean from deleteIfExists.
        Unit
    }

    override suspend fun listDirs(path: String?): DirsResponse = runInterruptible(Dispatchers.IO) {
        // A null path lists the user's home folder.
        val dir = (path?.let(Path::of) ?: Path.of(System.getProperty("user.home"))).toAbsolutePath().normalize()
        if (!dir.isDirectory()) throw HttpStatusException(404, "There is no folder at $dir")
        val dirs = Files.list(dir).use { entries ->
            entries.filter { it.isDirectory() && !it.name.startsWith(".") }
                .sorted()
                .map { DirEntry(it.name, it.toString(), Files.exists(it.resolve(".git"))) }
                .toList()
        }
        // The parent is null at a filesystem root.
        DirsResponse(dir.toString(), dir.parent?.toString(), dirs)
    }

    override suspend fun projects(): List<ProjectResponse> = runInterruptible(Dispatchers.IO) {
        // Relies on every folder's store sitting in its own home directory under one shared
        // directory, as open uses resolveRoot(folder).parent as the home.
        val workspaces = resolveRoot(Path.of("/")).parent.parent
        if (!workspaces.isDirectory()) return@runInterruptible emptyList()
        Files.list(workspaces).use { homes ->
            homes.map { it.resolve(PROJECT_FILE) }.filter(Files::isRegularFile).toList()
        }.mapNotNull { file ->
            runCatching { Json.mapper.readTree(Files.readString(file)) }.getOrNull()?.let { node ->
                val path = Path.of(node.path("path").asString(""))
                // Unreadable project files are skipped. A project whose folder is gone stays
                // listed with the last flag false, and a path with no file name shows its whole
                // path as its name.
                ProjectResponse(path.toString(), path.fileName?.toString() ?: path.toString(), node.path("openedAt").asLong(0), path.isDirectory())
            }
        }.sortedByDescending { it.openedAt }
    }

    override suspend fun forgetProject(path: String, deleteIndex: Boolean) = runInterruptible(Dispatchers.IO) {
        val home = resolveRoot(Path.of(path).toAbsolutePath().normalize()).parent
        Files.deleteIfExists(home.resolve(PROJECT_FILE))
        if (deleteIndex && home.isDirectory()) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when Files.delete reaches it.
            Files.walk(home).use { walk -> walk.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        }
    }

    override suspend fun rescan() {
        // Without an open folder this does nothing.
        root?.let { index(it) }
    }

    override suspend fun rebuild(full: Boolean): GraphResponse {
        val folder = root ?: throw openFirst()
        // Deleting the SQLite file leaves build with no stored parses, so every file is parsed
        // again even though index passes full = false.
        if (full) runInterruptible(Dispatchers.IO) { Files.deleteIfExists(resolveRoot(folder)) }
        return index(folder)
    }

    /** The graph of the last index or rescan, which [rescan] keeps fresh; built now when there is none yet. */
    override suspend fun graph(refresh: Boolean): GraphResponse {
        val folder = root ?: throw openFirst()
        // Index(folder) runs only while no build has succeeded yet.
        return current?.graph() ?: index(folder)
    }

    override fun indexStatus(): IndexStatusResponse = status.value

    override fun statusFlow(): Flow<IndexStatusResponse> = status.asStateFlow()

    override fun root(): Path? = root

    /** The files each re-index of the open folder found added, modified or deleted. */
    fun fileChanges(): Flow<List<FileChange>> = changes.asSharedFlow()

    /**
     * A file counts as changed when it is new or its text differs; deleted files are old paths
     * missing from new. For example, old {a, b} and new {a edited, c} give [a, c, b].
     */
    private fun changesBetween(old: CodeIndex, new: CodeIndex): List<FileChange> =
        (new.files.values.filter { old.files[it.path]?.text != it.text }.map { it.path } + old.files.keys.filter { it !in new.files })
            .map { FileChange(it) }

    override suspend fun tree(): TreeResponse = TreeResponse(requireRoot().toString(), index().files.keys.toList())

    /** The bytes of a file inside the open folder; anything outside it is not there. */
    override suspend fun readFile(path: String): ByteArray = runInterruptible(Dispatchers.IO) {
        val folder = requireRoot()
        // The leading slash is stripped so "/src/a.kt" resolves inside the folder; "../x"
        // normalises outside the folder and gets the same 404 as a missing file.
        val file = folder.resolve(path.removePrefix("/")).normalize()
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) throw HttpStatusException(404, "There is no file $path in the open folder")
        Files.readAllBytes(file)
    }

    override suspend fun callChain(id: String, depth: Int?, direction: String): CallChainResponse = index().callChain(id, depth, direction)

    override suspend fun callChainAt(
        file: String, line: Int, character: Int, declaration: Boolean, depth: Int?, direction: String, rev: String?,
    ): CallChainResponse {
        // Without rev the answer comes from the current index; with rev it comes from a per-commit
        // index.
        val view = if (rev == null) index() else revision(rev)
        return view.callChainAt(file, line, character, declaration, depth, direction)
    }

    override suspend fun <T> withRevision(rev: String, block: suspend (IndexView) -> T): T = block(revision(rev))

    override suspend fun search(query: String, limit: Int) = index().search(query, limit)

    override suspend fun codeSpan(id: String) = index().codeSpan(id)

    override suspend fun codeSpanRange(file: String, start: Int, end: Int) = index().codeSpanRange(file, start, end)

    override suspend fun symbols(query: String, limit: Int, kinds: Set<String>?) = index().symbols(query, limit, kinds)

    override suspend fun resolveNames(names: List<String>, near: String?) = index().resolveNames(names, near)

    override suspend fun traceTokens(tokens: List<String>, near: String?) = index().traceTokens(tokens, near)

    override suspend fun traceOccurrences(query: String, near: String?) = index().traceOccurrences(query, near)

    override suspend fun origin(query: OriginQuery) = index().origin(query)

    override suspend fun definitions(name: String, file: String?) = index().definitions(name, file)

    override suspend fun outline(file: String) = index().outline(file)

    /** How many files of each language (or, for others, extension) the folder has. */
    override suspend fun fileKinds(): Map<String, Int> = index().files.values
        .groupingBy { it.parsed?.language ?: it.path.substringAfterLast('/').substringAfterLast('.', "other").lowercase() }
        .eachCount()

    override suspend fun classInfo(id: String) = index().classInfo(id)

    override suspend fun references(symbol: String) = index().references(symbol)

    /**
     * Answers null while a build is running.
     */
    override suspend fun fileUsages(file: String, folder: Boolean) =
        if (status.value.state == "indexing") null else index().fileUsages(file, folder)

    override suspend fun parse(language: String, source: String): ParseResponse {
        // An unknown language gets a 400 that lists every registered grammar.
        val parsed = SourceParser.parse(language, source) ?: throw HttpStatusException(400, "No grammar reads $language; these do: ${GrammarRegistry.allNames().joinToString()}")
        val tree = SourceParser.syntaxTree(language, source).orEmpty()
        // A one-file index with an empty root exists only to reuse its outline for the given
        // source.
        val outline = CodeIndex("", listOf(IndexedFile("source", source, parsed))).outline("source")
        return ParseResponse(language, tree, outline)
    }

    /**
     * Non-suspending, so with no folder open the 409 is thrown directly.
     */
    override fun findEdges(id: String, outgoing: Boolean) = index().edgesOf(id, outgoing)

    override fun findNode(id: String) = index().node(id)

    private fun requireRoot(): Path = root ?: throw openFirst()

    private fun index(): CodeIndex = current ?: throw openFirst()

    private fun openFirst() = HttpStatusException(409, "Open a folder first.")

    // Building the index

    /** Lists and reads the folder's files, parsing those whose content is not stored yet. */
    private fun build(folder: Path, full: Boolean): CodeIndex {
        val database = resolveRoot(folder)
        Files.createDirectories(database.parent)
        DriverManager.getConnection("jdbc:sqlite:$database").use { connection ->
            connection.createStatement().use {
                it.executeUpdate("CREATE TABLE IF NOT EXISTS files (path TEXT PRIMARY KEY, sha1 TEXT NOT NULL, parsed TEXT)")
                // Parses stored before types recorded their supertypes are read again.
                if (it.executeQuery("PRAGMA user_version").use { rows -> rows.getInt(1) } < 1) {
                    // A store still at version 0 loses every stored parse once and is marked 1, so
                    // its next build re-parses all files.
                    it.executeUpdate("DELETE FROM files")
                    it.executeUpdate("PRAGMA user_version = 1")
                }
            }
            // Maps each path to its SHA-1 and parse JSON. Entries are removed as files are seen,
            // so whatever remains belongs to files that are gone.
            val stored = HashMap<String, Pair<String, String?>>()
            connection.createStatement().use { statement ->
                statement.executeQuery("SELECT path, sha1, parsed FROM files").use { rows ->
                    while (rows.next()) stored[rows.getString(1)] = rows.getString(2) to rows.getString(3)
                }
            }
            // Every save and delete of one build goes into the single commit below.
            connection.autoCommit = false
            // When readText returns null, the file leaves the index and its path stays in stored,
            // so its row is deleted as if the file were gone.
            val files = SourceFiles.list(folder).mapNotNull { path ->
                val bytes = SourceFiles.readText(folder.resolve(path)) ?: return@mapNotNull null
                val text = String(bytes, Charsets.UTF_8)
                val sha1 = sha1(bytes)
                val kept = stored.remove(path)
                // Reuse needs a matching SHA-1; a stored null parse (no grammar) is reused as null
                // without parsing again.
                val parsed = if (!full && kept != null && kept.first == sha1) {
                    kept.second?.let { Json.mapper.readValue(it, ParsedFile::class.java) }
                } else {
                    // A file no grammar reads is saved with a null parse, so it is not parsed
                    // again while unchanged.
                    parseFile(path, text).also { save(connection, path, sha1, it) }
                }
                IndexedFile(path, text, parsed)
            }
            // Files that are gone leave the store.
            connection.prepareStatement("DELETE FROM files WHERE path = ?").use { delete ->
                stored.keys.forEach { delete.setString(1, it); delete.executeUpdate() }
            }
            connection.commit()
            return CodeIndex(folder.toString(), files)
        }
    }

    private fun save(connection: Connection, path: String, sha1: String, parsed: ParsedFile?) {
        // INSERT OR REPLACE on the path primary key overwrites the row of a changed file.
        connection.prepareStatement("INSERT OR REPLACE INTO files (path, sha1, parsed) VALUES (?, ?, ?)").use { insert ->
            insert.setString(1, path)
            insert.setString(2, sha1)
            insert.setString(3, parsed?.let(Json::write))
            insert.executeUpdate()
        }
    }

    private fun parseFile(path: String, text: String): ParsedFile? =
        GrammarRegistry.nameForFile(path)?.let { SourceParser.parse(it, text) }

    /** The index of the open folder's files as they are at [rev]; a git revision that is not there is a 404. */
    private suspend fun revision(rev: String): CodeIndex = runInterruptible(Dispatchers.IO) {
        val folder = requireRoot()
        // `^{commit}` peels a tag to its commit, and --verify --quiet yields nothing for an
        // unknown revision, which becomes the 404. Keying by the full commit id lets "HEAD" and
        // its hash share one entry.
        val commit = SourceFiles.git(folder, "rev-parse", "--verify", "--quiet", "$rev^{commit}")?.trim()
            ?.takeIf(String::isNotEmpty) ?: throw HttpStatusException(404, "There is no revision $rev here")
        // The lock covers only the map access, so two misses for one commit both build and the
        // later put wins.
        synchronized(revisions) { revisions[commit] }?.let { return@runInterruptible it }
        // Revision views are never stored in SQLite; each miss parses every file of the commit
        // again.
        val files = SourceFiles.atRevision(folder, commit).map { (path, bytes) ->
            val text = String(bytes, Charsets.UTF_8)
            IndexedFile(path, text, parseFile(path, text))
        }
        CodeIndex(folder.toString(), files).also { synchronized(revisions) { revisions[commit] = it } }
    }

    /**
     * Each file adds "path textHash"; the lines are joined by newlines, hashed again and cut to 12
     * hex characters, so any edit, addition or removal changes the result.
     */
    private fun snapshotOf(index: CodeIndex): String =
        sha1(index.files.values.joinToString("\n") { "${it.path} ${sha1(it.text.toByteArray())}" }.toByteArray()).take(12)

    /**
     * Each byte becomes two lowercase hex digits, giving 40 characters for SHA-1.
     */
    private fun sha1(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val OWNER_FILE = "owner.json"
        const val PROJECT_FILE = "project.json"
    }
}
