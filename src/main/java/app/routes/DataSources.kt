/*
 * Backs the database routes. Streaming helpers write flows as server-sent events.
 * ConnectionManager keeps saved connections in a JSON file and opens JDBC or Jedis clients on
 * them, and RedisManager, IndexMeasurer and SuperSqlService build their work on those clients.
 * Every read of the saved list happens under one mutex, so create, update and remove see each
 * other's writes. Passwords not written to disk live only in an in-memory map keyed by connection
 * id, and an entry that asks for its password stays locked until createConnection or unlock fills
 * that map. Opened JDBC connections are tracked per id so that update, remove and disconnect can
 * close them, while withJdbc and withRedis close their client when the block ends.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.datasource.connection.ColumnInfo
import com.altatix.datasource.connection.ConnectionCheck
import com.altatix.datasource.connection.ConnectionCheckRequest
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.connection.ConnectionView
import com.altatix.datasource.connection.DatabaseObject
import com.altatix.datasource.connection.ForeignKeyInfo
import com.altatix.datasource.connection.IndexInfo
import com.altatix.datasource.connection.TableDescription
import com.altatix.datasource.connection.UnlockRequest
import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.query.QueryManager
import com.altatix.datasource.query.QueryPage
import com.altatix.datasource.query.QueryRequest
import com.altatix.datasource.redis.RedisRequest
import com.altatix.datasource.supersql.SuperSqlRequest
import io.ktor.server.application.ApplicationCall
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import redis.clients.jedis.Jedis
import redis.clients.jedis.commands.ProtocolCommand
import stubs.tunnel.TunnelStandIn
import tools.jackson.core.type.TypeReference

// The database routes' web helpers, by the names DataSourceController calls (one definition each).

fun ResponseWriter.parameter(call: ApplicationCall, name: String): String = call.parameter(name)

/** Streams [flow] as server-sent events written by [emitter], with a keep-alive every [keepAliveMs] while it is quiet. */
suspend fun <T> ResponseWriter.stream(call: ApplicationCall, flow: Flow<T>, keepAliveMs: Long, emitter: (EventSink, T) -> Unit) =
    stream(call) { sink ->
        coroutineScope {
            // The sink writes to one writer: the keep-alive and the events take turns on it.
            val keepAlive = launch { while (true) { delay(keepAliveMs); synchronized(sink) { sink.sendKeepAlive() } } }
            // The finally cancels the endless keep-alive loop when the flow completes or throws;
            // without it, coroutineScope would wait on that child forever and the response would
            // never end.
            try {
                // Each event is written while holding the sink's monitor, so a keep-alive can
                // never land between the lines of one event.
                flow.collect { synchronized(sink) { emitter(sink, it) } }
            } finally {
                keepAlive.cancel()
            }
        }
    }

/** Streams the SQL agent's events, each under its own type; the answer is worked out inside the stream. */
suspend fun ResponseWriter.streamAnswer(call: ApplicationCall, answer: suspend () -> Flow<com.altatix.datasource.agent.SqlAgentEvent>) =
    stream(call) { sink -> answer().collect { sink.send(it.type, it) } }

/** EventSink's `emit` is its `send`. */
fun EventSink.emit(event: String, data: Any?, id: String? = null) = send(event, data, id)

/**
 * Saved database connections (`connections.json` under [store]; passwords only when asked to be
 * saved) and the JDBC connections opened on them. Engines are reached through the drivers that ship
 * with the app; SSM tunnels go through [tunnels], which stands in for AWS.
 */
class ConnectionManager(
    private val store: Path,
    private val root: () -> Path?,
    private val tunnels: TunnelStandIn = TunnelStandIn(),
) {
    /** A connection as saved on disk. */
    data class Saved(
        val id: String = "",
        val name: String = "",
        val engine: String = "",
        val host: String = "",
        val port: Int = 0,
        val database: String = "",
        val user: String = "",
        val password: String? = null,
        val askPassword: Boolean = false,
    ) {
        /**
         * An engine id that DatabaseEngine.of does not recognize turns into a 400 wherever
         * engine() is called, including view, open and port().
         */
        fun engine(): DatabaseEngine = DatabaseEngine.of(engine) ?: throw ApiException(400, "Unknown database engine $engine.", "DATABASE_REQUEST")
        /**
         * A stored port of 0 or below means the engine's default, so an entry parsed from a URL
         * without a port still connects.
         */
        fun port(): Int = if (port > 0) port else engine().defaultPort
    }

    // Serializes each read-modify-write of connections.json; without it, two concurrent creates
    // could each read the old list, and the later write would drop the other's entry.
    private val lock = Mutex()
    // Session passwords by connection id, filled by createConnection and unlock and removed only
    // by removeConnection.
    private val unlocked = ConcurrentHashMap<String, String>()
    // JDBC connections currently open for each id; release takes one out, and disconnect closes
    // and drops the whole set.
    private val opened = ConcurrentHashMap<String, MutableSet<AutoCloseable>>()

    // Each engine is listed with the id of the driver that serves it, so the client can tell which
    // driver a connection needs.
    fun engines(): List<Map<String, Any?>> = DatabaseEngine.entries.map {
        mapOf("id" to it.id, "label" to it.label, "defaultPort" to it.defaultPort, "driver" to DatabaseDriver.forEngine(it).id)
    }

    fun drivers(): List<Map<String, Any?>> = DatabaseDriver.entries.map(::driverView)

    /** The drivers are Maven dependencies of the app, so installing one is confirming that it loads. */
    fun installDriver(driver: DatabaseDriver): Map<String, Any?> {
        // Loading is the only check: a driver that installed() reports missing gives a 503 instead
        // of a view.
        if (!driver.installed()) throw ApiException(503, "The ${driver.id} driver does not load in this build.", "DATABASE_DRIVER")
        return driverView(driver)
    }

    private fun driverView(driver: DatabaseDriver) =
        mapOf("id" to driver.id, "engines" to driver.engines.map { it.id }, "installed" to driver.installed())

    // The lock covers only the file read; the views are built after it is released.
    suspend fun listConnections(): List<ConnectionView> = lock.withLock { read() }.map(::view)

    /** Connections named in the open folder's env and config files, and its SQLite files, not yet saved. */
    suspend fun foundConnections(): List<ConnectionRequest> = runInterruptible(Dispatchers.IO) {
        // With no open folder there is nothing to search, so the answer is an empty list rather
        // than an error.
        val folder = root() ?: return@runInterruptible emptyList()
        val urlPattern = Regex("""(?:jdbc:)?(?:postgres(?:ql)?|mysql|mariadb|redis)://[^\s"'`]+""")
        val found = mutableListOf<ConnectionRequest>()
        // Walks at most three levels below the folder, and use closes the stream. Paths under
        // node_modules or .git are skipped by a substring test on '/'-separated paths.
        Files.walk(folder, 3).use { paths ->
            paths.filter { Files.isRegularFile(it) && !it.toString().contains("/node_modules/") && !it.toString().contains("/.git/") }.forEach { file ->
                val name = file.fileName.toString()
                // A database file is offered by its own path; parseUrl sends it to sqlite because
                // it ends in .db, .sqlite or .sqlite3 and has no scheme.
                if (name.endsWith(".db") || name.endsWith(".sqlite") || name.endsWith(".sqlite3")) {
                    parseUrl(file.toString())?.let(found::add)
                } else if (name.startsWith(".env") || name.startsWith("application.") || name == "docker-compose.yml" || name == "compose.yaml") {
                    // An unreadable file counts as empty text, so one bad file does not stop the
                    // scan; matches that parseUrl rejects are dropped.
                    urlPattern.findAll(runCatching { Files.readString(file) }.getOrDefault("")).forEach { match -> parseUrl(match.value)?.let(found::add) }
                }
            }
        }
        // The same URL found in several files, such as .env and .env.local, collapses to one entry
        // through ConnectionRequest's equals.
        found.distinct()
    }

    fun tunnelTools(): List<Map<String, Any?>> = tunnels.tools()

    fun tunnelHosts(account: String, region: String, vpc: String?) = tunnels.hosts(account, region, vpc)

    // Declared as Nothing, so every call ends by throwing from tunnels.install.
    fun installTunnel(program: String): Nothing = tunnels.install(program)

    /** Reads postgres://, mysql://, mariadb://, redis://, jdbc:… URLs and .db files; null for anything else. */
    fun parseUrl(url: String): ConnectionRequest? {
        val text = url.trim()
        // Whatever follows jdbc:sqlite: is taken as the file path.
        if (text.startsWith("jdbc:sqlite:")) return sqlite(text.removePrefix("jdbc:sqlite:"))
        // A bare path ending in .db, .sqlite or .sqlite3 is a SQLite file; the :// test keeps URLs
        // whose path happens to end that way out of this branch.
        if (Regex("""\.(db|sqlite3?)$""").containsMatchIn(text) && !text.contains("://")) return sqlite(text)
        val uri = runCatching { URI(text.removePrefix("jdbc:")) }.getOrNull() ?: return null
        val engine = DatabaseEngine.of(uri.scheme) ?: return null
        if (engine == DatabaseEngine.SQLITE || uri.host == null) return null
        // Pairs without '=' are dropped, and a repeated key keeps its last value because associate
        // overwrites; these supply user and password only when the URL has no user info.
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        // limit = 2 keeps colons inside the password: ann:a:b gives user ann and password a:b.
        // Each part is percent-decoded, so p%40ss becomes p@ss.
        val info = uri.rawUserInfo?.split(':', limit = 2)?.map { URLDecoder.decode(it, Charsets.UTF_8) }
        // Host db.local with path /shop is named db.local/shop, and with no path the name trims to
        // db.local. A missing port becomes 0, which Saved.port() later turns into the engine
        // default.
        return ConnectionRequest(
            name = "${uri.host}/${uri.path.trim('/')}".trimEnd('/'),
            engine = engine.id,
            host = uri.host,
            port = if (uri.port > 0) uri.port else 0,
            database = uri.path.orEmpty().trim('/'),
            user = info?.getOrNull(0) ?: query["user"].orEmpty(),
            password = info?.getOrNull(1) ?: query["password"],
        )
    }

    // SQLite entries have no host: the full path is the database and the file name is the display
    // name.
    private fun sqlite(file: String) = ConnectionRequest(name = Path.of(file).fileName.toString(), engine = DatabaseEngine.SQLITE.id, host = "", database = file)

    suspend fun addConnection(request: ConnectionRequest): ConnectionView = createConnection(request)

    suspend fun createConnection(request: ConnectionRequest): ConnectionView = lock.withLock {
        // The id is the first 8 characters of a random UUID, which are hex digits.
        val saved = saved(UUID.randomUUID().toString().take(8), request)
        write(read() + saved)
        // A password kept off disk still unlocks the new entry for this process, so it starts
        // unlocked even though askPassword is set.
        if (!request.savePassword && request.password != null) unlocked[saved.id] = request.password
        view(saved)
    }

    suspend fun updateConnection(id: String, request: ConnectionRequest): ConnectionView = lock.withLock {
        val all = read()
        if (all.none { it.id == id }) throw notFound(id)
        // Closes the open JDBC connections first, so none keep running on the old host or
        // credentials.
        disconnect(id)
        // A request without a password keeps the saved one.
        val old = all.first { it.id == id }
        // saved() drops the password again when savePassword is false, so falling back to the old
        // password matters only when the request saves it.
        val saved = saved(id, request.copy(password = request.password ?: old.password))
        write(all.map { if (it.id == id) saved else it })
        view(saved)
    }

    suspend fun removeConnection(id: String) = lock.withLock {
        val all = read()
        if (all.none { it.id == id }) throw notFound(id)
        disconnect(id)
        // Forgets the session password too, so no password for this id is left in memory.
        unlocked.remove(id)
        write(all.filter { it.id != id })
    }

    /** Tries [request] (or the saved connection it names): the database's own message when it fails. */
    suspend fun checkConnection(request: ConnectionCheckRequest): ConnectionCheck {
        // With an id, the saved record is checked; otherwise the request becomes a throwaway Saved
        // with the id "check". Errors from get and saved() are thrown before the try and are not
        // turned into a failed check.
        val saved = request.id?.let { get(it) } ?: saved("check", request.toRequest())
        return try {
            runInterruptible(Dispatchers.IO) {
                // Redis has no JDBC metadata, so it reports the value after redis_version: from
                // INFO server instead.
                if (saved.engine() == DatabaseEngine.REDIS) {
                    jedis(saved, saved.password ?: unlocked[saved.id]).use { ConnectionCheck(true, "Redis " + it.info("server").lineSequence().firstOrNull { l -> l.startsWith("redis_version:") }?.substringAfter(':')?.trim()) }
                } else {
                    // A successful JDBC check reports the product name and version from the
                    // connection's metadata; use closes the connection at once.
                    jdbc(saved, saved.password ?: unlocked[saved.id]).use { ConnectionCheck(true, "${it.metaData.databaseProductName} ${it.metaData.databaseProductVersion}") }
                }
            }
        } catch (e: Exception) {
            // Any failure, whether from the driver, the network or authentication, becomes
            // ok=false with the exception's own message rather than an HTTP error.
            ConnectionCheck(false, message = e.message)
        }
    }

    /** Keeps [request]'s password for this session once it has been seen to work. */
    suspend fun unlock(id: String, request: UnlockRequest): ConnectionView {
        val saved = get(id)
        // The check uses the saved host, port, database and user with the offered password.
        val check = checkConnection(ConnectionCheckRequest(engine = saved.engine, host = saved.host, port = saved.port, database = saved.database, user = saved.user, password = request.password))
        // A failed check becomes a 401 that carries the database's own message.
        if (!check.ok) throw ApiException(401, check.message, "DATABASE_LOCKED")
        // Only a password that has worked is kept; from then on isLocked is false and open uses
        // it.
        unlocked[id] = request.password
        return view(saved)
    }

    fun disconnect(id: String) {
        // Closes every tracked connection for the id and ignores close errors. A withJdbc still
        // running on one later finds the set gone in release and just closes it again.
        opened.remove(id)?.forEach { runCatching { it.close() } }
    }

    // Lists tables and views of the connection's current catalog across its schemas; rows in the
    // system schemas below are filtered out after fetching.
    suspend fun listObjects(id: String): List<DatabaseObject> = withJdbc(id) { connection ->
        val meta = connection.metaData
        val system = setOf("pg_catalog", "information_schema", "mysql", "performance_schema", "sys")
        // MariaDB names its databases catalogs: only the connection's own is listed.
        meta.getTables(connection.catalog, null, "%", arrayOf("TABLE", "VIEW")).use { rows ->
            generateSequence { if (rows.next()) DatabaseObject(rows.getString("TABLE_SCHEM"), rows.getString("TABLE_NAME"), rows.getString("TABLE_TYPE")) else null }.toList()
        }.filter { it.schema !in system }.sortedWith(compareBy({ it.schema }, { it.name }))
    }

    suspend fun describeTable(id: String, schema: String, name: String): TableDescription = withJdbc(id) { connection ->
        val meta = connection.metaData
        // A blank schema becomes null, which JDBC metadata takes as "do not filter by schema".
        val schemaOrNull = schema.ifBlank { null }
        // Primary-key columns are collected first so that each column can be flagged as it is
        // read.
        val keys = meta.getPrimaryKeys(connection.catalog, schemaOrNull, name).use { rows -> generateSequence { if (rows.next()) rows.getString("COLUMN_NAME") else null }.toSet() }
        val columns = meta.getColumns(connection.catalog, schemaOrNull, name, "%").use { rows ->
            generateSequence {
                // NULLABLE is 0 for NOT NULL, 1 for nullable and 2 for unknown; unknown counts as
                // nullable here.
                if (rows.next()) ColumnInfo(rows.getString("COLUMN_NAME"), rows.getString("TYPE_NAME"), rows.getInt("NULLABLE") != 0, rows.getString("COLUMN_NAME") in keys, rows.getString("COLUMN_DEF")) else null
            }.toList()
        }
        // No columns is the only not-found signal. Table orders in schema public gives "There is
        // no table orders in public."
        if (columns.isEmpty()) throw ApiException(404, "There is no table $name${schemaOrNull?.let { " in $it" }.orEmpty()}.", "DATABASE_NOT_FOUND")
        TableDescription(schemaOrNull, name, columns, foreignKeys(connection, schemaOrNull, name), indexes(connection, schemaOrNull, name))
    }

    // One entry for each imported column pair, so a two-column foreign key gives two entries.
    fun foreignKeys(connection: Connection, schema: String?, table: String): List<ForeignKeyInfo> =
        connection.metaData.getImportedKeys(connection.catalog, schema, table).use { rows ->
            generateSequence { if (rows.next()) ForeignKeyInfo(rows.getString("FKCOLUMN_NAME"), rows.getString("PKTABLE_NAME"), rows.getString("PKCOLUMN_NAME")) else null }.toList()
        }

    // Groups getIndexInfo rows by index name; unique=false asks for every index, and
    // approximate=true allows cached statistics.
    fun indexes(connection: Connection, schema: String?, table: String): List<IndexInfo> {
        val columns = linkedMapOf<String, MutableList<String>>()
        val unique = mutableMapOf<String, Boolean>()
        connection.metaData.getIndexInfo(connection.catalog, schema, table, false, true).use { rows ->
            while (rows.next()) {
                // Rows without an index name, such as the table-statistics row, are skipped.
                val name = rows.getString("INDEX_NAME") ?: continue
                // getOrPut runs before the continue, so an index whose only rows lack a
                // COLUMN_NAME still appears, with no columns and not marked unique. linkedMapOf
                // keeps the indexes in the order the driver returns them.
                columns.getOrPut(name) { mutableListOf() }.add(rows.getString("COLUMN_NAME") ?: continue)
                unique[name] = !rows.getBoolean("NON_UNIQUE")
            }
        }
        // An index with no recorded uniqueness counts as not unique.
        return columns.map { (name, cols) -> IndexInfo(name, cols, unique[name] == true) }
    }

    /** The saved connection [id]; 404 when there is none. */
    suspend fun get(id: String): Saved = lock.withLock { read() }.firstOrNull { it.id == id } ?: throw notFound(id)

    /** Runs [block] on a JDBC connection of [id] that is closed after it. */
    suspend fun <T> withJdbc(id: String, block: (Connection) -> T): T {
        // open runs outside the try, so a failed open has nothing to release.
        val connection = open(id)
        return try {
            // runInterruptible moves the blocking JDBC work to the IO pool, and cancelling the
            // caller interrupts it.
            runInterruptible(Dispatchers.IO) { block(connection) }
        } catch (e: SQLException) {
            // Only SQLException becomes a 400 with the database's text; other exceptions pass
            // through as they are.
            throw databaseError(e)
        } finally {
            // Released on success and on failure alike, which both untracks and closes the
            // connection.
            release(id, connection)
        }
    }

    /** A new JDBC connection to [id], tracked so that disconnect closes it; the caller releases it. */
    suspend fun open(id: String): Connection {
        val saved = get(id)
        // Redis entries are rejected here; they are reached through redis() instead.
        if (saved.engine() == DatabaseEngine.REDIS) throw ApiException(400, "${saved.name} is a Redis connection: use its keys.", "DATABASE_REQUEST")
        val password = saved.password ?: unlocked[id]
        // Locked means the entry asked for its password and the session has none; the 423 tells
        // the client to call unlock first.
        if (isLocked(saved)) {
            throw ApiException(423, "${saved.name} was saved without its password: unlock it first.", "DATABASE_LOCKED")
        }
        val connection = try {
            runInterruptible(Dispatchers.IO) { jdbc(saved, password) }
        } catch (e: SQLException) {
            throw databaseError(e)
        }
        // The connection is tracked only after it opens. newKeySet gives a concurrent set, so add,
        // remove and disconnect can overlap.
        opened.getOrPut(id) { ConcurrentHashMap.newKeySet() }.add(connection)
        return connection
    }

    // The connection leaves the tracked set before it closes. Close errors are ignored, so a
    // finally block cannot hide the block's own exception.
    fun release(id: String, connection: AutoCloseable) {
        opened[id]?.remove(connection)
        runCatching { connection.close() }
    }

    /** A Redis client on the saved connection [id]; the caller closes it. */
    suspend fun redis(id: String): Jedis {
        val saved = get(id)
        if (saved.engine() != DatabaseEngine.REDIS) throw ApiException(400, "${saved.name} is not a Redis connection.", "DATABASE_REQUEST")
        // Connecting and AUTH happen on the IO pool; withRedis is the caller that closes the
        // client.
        return runInterruptible(Dispatchers.IO) { jedis(saved, saved.password ?: unlocked[id]) }
    }

    // An entry saved with its password (askPassword false) is never locked.
    private fun isLocked(saved: Saved) = saved.askPassword && unlocked[saved.id] == null

    private fun jdbc(saved: Saved, password: String?): Connection {
        val props = Properties()
        // An empty user or a null password is left out of the properties rather than sent.
        if (saved.user.isNotEmpty()) props["user"] = saved.user
        if (password != null) props["password"] = password
        val url = when (saved.engine()) {
            DatabaseEngine.POSTGRES -> "jdbc:postgresql://${saved.host}:${saved.port()}/${saved.database}"
            // MySQL entries are opened through the MariaDB JDBC URL as well.
            DatabaseEngine.MARIADB, DatabaseEngine.MYSQL -> "jdbc:mariadb://${saved.host}:${saved.port()}/${saved.database}"
            DatabaseEngine.SQLITE -> "jdbc:sqlite:${saved.database}"
            // Callers branch off Redis before reaching this point; the throw keeps the when
            // exhaustive.
            DatabaseEngine.REDIS -> throw ApiException(400, "Redis has no JDBC driver.", "DATABASE_REQUEST")
        }
        // Loading the class registers the driver even where the service loader did not see it.
        Class.forName(DatabaseDriver.forEngine(saved.engine()).className)
        // DriverManager's login timeout is JVM-wide, so this sets 10 seconds for every
        // DriverManager connection in the process.
        DriverManager.setLoginTimeout(10)
        return DriverManager.getConnection(url, props)
    }

    private fun jedis(saved: Saved, password: String?): Jedis {
        val jedis = Jedis(saved.host, saved.port())
        try {
            // With a user, AUTH sends both user and password; otherwise it sends the password
            // alone. With no password, no AUTH is sent.
            if (password != null) if (saved.user.isNotEmpty()) jedis.auth(saved.user, password) else jedis.auth(password)
            // A numeric database field selects that logical database, so "2" runs SELECT 2; a
            // blank or non-numeric field keeps the default.
            saved.database.toIntOrNull()?.let { jedis.select(it) }
        } catch (e: Exception) {
            // Closes the socket before rethrowing, since the caller never receives this client.
            jedis.close()
            throw e
        }
        return jedis
    }

    private fun saved(id: String, request: ConnectionRequest): Saved {
        val engine = DatabaseEngine.of(request.engine) ?: throw ApiException(400, "Unknown database engine ${request.engine}.", "DATABASE_REQUEST")
        if (request.database.isBlank() && engine == DatabaseEngine.SQLITE) throw ApiException(400, "A SQLite connection needs its file.", "DATABASE_REQUEST")
        // A blank name becomes host/database: db.local/shop, or "/app.db" for a SQLite file with
        // an empty host.
        return Saved(id, request.name.ifBlank { "${request.host}/${request.database}" }, engine.id, request.host, request.port, request.database, request.user,
            request.password.takeIf { request.savePassword }, !request.savePassword)
    }

    // engine() can throw here, so an unknown engine id in the file fails the whole listing with a
    // 400.
    private fun view(saved: Saved) = ConnectionView(saved.id, saved.name, saved.engine(), saved.host, saved.port(), saved.database, saved.user, isLocked(saved))

    private fun notFound(id: String) = ApiException(404, "There is no connection $id.", "DATABASE_NOT_FOUND")

    private fun file(): Path = store.resolve("connections.json")

    // A missing file reads as an empty list, so the first create writes a file with one entry. The
    // TypeReference keeps Saved as the element type.
    private suspend fun read(): List<Saved> = runInterruptible(Dispatchers.IO) {
        if (Files.isRegularFile(file())) Json.mapper.readValue(file().toFile(), object : TypeReference<List<Saved>>() {}) else emptyList()
    }

    private suspend fun write(all: List<Saved>) = runInterruptible(Dispatchers.IO) {
        // Creates the directory on first use; each write replaces the file with the whole list.
        Files.createDirectories(store)
        Json.mapper.writerWithDefaultPrettyPrinter().writeValue(file().toFile(), all)
    }

    // A null SQLException message falls back to the exception's toString.
    companion object {
        /** The database's own message, as a 400 the client shows. */
        fun databaseError(e: SQLException) = ApiException(400, e.message ?: e.toString(), "DATABASE_QUERY")
    }
}

/** Redis keys and values of a Redis connection, read with SCAN and the type's own reads. */
class RedisManager(private val connections: ConnectionManager) {
    /**
     * Pages keys with SCAN: a blank cursor starts at 0, the pattern defaults to *, and COUNT is
     * only a hint of 100. done is true once Redis returns cursor 0. Each key then costs a TYPE and
     * a TTL round trip; TTL is -1 with no expiry and -2 if the key vanished in between.
     */
    suspend fun keys(id: String, pattern: String, cursor: String): Map<String, Any?> = withRedis(id) { jedis ->
        val page = jedis.scan(cursor.ifBlank { "0" }, redis.clients.jedis.params.ScanParams().match(pattern.ifBlank { "*" }).count(PAGE))
        mapOf(
            "cursor" to page.cursor,
            "done" to (page.cursor == "0"),
            "keys" to page.result.sorted().map { mapOf("name" to it, "type" to jedis.type(it), "ttl" to jedis.ttl(it)) },
        )
    }

    /** The value of [name] by its type; lists, sets, hashes and sorted sets come a page at a time from [next]. */
    suspend fun key(id: String, name: String, next: String?): Map<String, Any?> = withRedis(id) { jedis ->
        val type = jedis.type(name)
        // next is a list index for lists and a SCAN cursor for hashes, sets and sorted sets; null
        // starts from the beginning.
        val from = next ?: "0"
        val params = redis.clients.jedis.params.ScanParams().count(PAGE)
        // Strings come back whole with no next. Types not handled here, such as stream, come back
        // with a null value.
        val (value, cursor) = when (type) {
            "none" -> throw ApiException(404, "There is no key $name.", "DATABASE_NOT_FOUND")
            "string" -> jedis.get(name) to null
            "list" -> {
                // Starting at 0 reads indexes 0 to 99. A full page of 100 sets next to "100" and a
                // short page ends, so a list of exactly 100 items needs one more, empty page.
                val start = from.toLong()
                val items = jedis.lrange(name, start, start + PAGE - 1)
                items to (if (items.size == PAGE) (start + PAGE).toString() else null)
            }
            "hash" -> jedis.hscan(name, from, params).let { page -> page.result.associate { it.key to it.value } to page.cursor.takeIf { it != "0" } }
            "set" -> jedis.sscan(name, from, params).let { page -> page.result to page.cursor.takeIf { it != "0" } }
            "zset" -> jedis.zscan(name, from, params).let { page -> page.result.map { mapOf("member" to it.element, "score" to it.score) } to page.cursor.takeIf { it != "0" } }
            else -> null to null
        }
        // TTL is read after the value in a separate round trip.
        mapOf("name" to name, "type" to type, "ttl" to jedis.ttl(name), "value" to value, "next" to cursor)
    }

    /** Sends [request]'s words as one command and answers Redis' reply, or its error message as a 400. */
    suspend fun command(id: String, request: RedisRequest): Map<String, Any?> {
        // Empty words are dropped before the check, so a request of only empty strings is
        // rejected.
        val words = request.command.filter { it.isNotEmpty() }
        if (words.isEmpty()) throw ApiException(400, "Name a Redis command.", "DATABASE_REQUEST")
        return withRedis(id) { jedis ->
            val command = ProtocolCommand { words[0].uppercase().toByteArray() }
            try {
                mapOf("reply" to decode(jedis.sendCommand(command, *words.drop(1).toTypedArray())))
            } catch (e: redis.clients.jedis.exceptions.JedisDataException) {
                // Redis error replies become a 400 with Redis' own text; connection failures are
                // left to withRedis.
                throw ApiException(400, e.message, "DATABASE_QUERY")
            }
        }
    }

    /**
     * Bulk replies arrive as bytes and are read as UTF-8, arrays are decoded element by element,
     * and other values such as Long pass unchanged.
     */
    private fun decode(reply: Any?): Any? = when (reply) {
        is ByteArray -> String(reply, Charsets.UTF_8)
        is List<*> -> reply.map(::decode)
        else -> reply
    }

    /**
     * connections.redis runs outside the try, so its failures are not mapped to 502, and a client
     * that was never returned has nothing to close.
     */
    private suspend fun <T> withRedis(id: String, block: (Jedis) -> T): T {
        val jedis = connections.redis(id)
        return try {
            runInterruptible(Dispatchers.IO) { block(jedis) }
        } catch (e: redis.clients.jedis.exceptions.JedisConnectionException) {
            // Connection failures inside the block become a 502; other Jedis errors pass through.
            throw ApiException(502, e.message, "DATABASE_CONNECTION")
        } finally {
            jedis.close()
        }
    }

    private companion object {
        /**
         * Used both as the SCAN COUNT hint and as the length of a list slice.
         */
        const val PAGE = 100
    }
}

/**
 * Measures a query's plan, and with a candidate index its plan again inside a transaction that is
 * rolled back (PostgreSQL and SQLite build indexes transactionally; MariaDB would commit it).
 */
class IndexMeasurer(private val connections: ConnectionManager) {
    suspend fun measure(id: String, probe: IndexProbe): Map<String, Any?> {
        if (probe.sql.isBlank()) throw ApiException(400, "Give the query to measure.", "DATABASE_REQUEST")
        val engine = connections.get(id).engine()
        // A candidate index on any other engine is refused with a 400 before a connection opens.
        if (probe.index != null && engine != DatabaseEngine.POSTGRES && engine != DatabaseEngine.SQLITE) {
            throw ApiException(400, "A candidate index is measured in a rolled-back transaction, which ${engine.label} does not give for CREATE INDEX.", "DATABASE_REQUEST")
        }
        // SQLite's plain EXPLAIN lists bytecode, so it uses EXPLAIN QUERY PLAN; the query is
        // appended to the prefix as it is.
        val explain = if (engine == DatabaseEngine.SQLITE) "EXPLAIN QUERY PLAN " else "EXPLAIN "
        return connections.withJdbc(id) { connection ->
            connection.autoCommit = false
            try {
                val before = plan(connection, explain + probe.sql, probe.params)
                val after = probe.index?.let { index ->
                    connection.createStatement().use { it.execute(index) }
                    plan(connection, explain + probe.sql, probe.params)
                }
                mapOf("before" to before, "after" to after)
            } finally {
                // Runs even when a plan fails, so the candidate index built above is undone on
                // these engines.
                connection.rollback()
            }
        }
    }

    /**
     * Parameters bind from index 1. Each plan row joins its columns with " | ", nulls as empty: a
     * SQLite row 2, 0, 0, SCAN t gives "2 | 0 | 0 | SCAN t".
     */
    private fun plan(connection: Connection, sql: String, params: List<Any?>): List<String> =
        connection.prepareStatement(sql).use { statement ->
            params.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
            statement.executeQuery().use { rows ->
                val count = rows.metaData.columnCount
                generateSequence { if (rows.next()) (1..count).joinToString(" | ") { rows.getString(it).orEmpty() } else null }.toList()
            }
        }
}

/** Runs one statement on several connections and answers each one's first page or its database's message. */
class SuperSqlService(private val queries: QueryManager) {
    suspend fun execute(request: SuperSqlRequest): List<Map<String, Any?>> {
        // An empty list of connections is refused before any statement runs.
        if (request.connections.isEmpty()) throw ApiException(400, "Name the connections to run on.", "DATABASE_REQUEST")
        // Connections run one after another in the request's order, and each result keeps its
        // connection id.
        return request.connections.map { connection ->
            try {
                val page: QueryPage = queries.create(QueryRequest(connection = connection, sql = request.sql, params = request.params))
                // A page with more rows to come is closed at once by its id, so only the first
                // page is answered.
                if (!page.done) queries.close(page.id)
                mapOf("connection" to connection, "page" to page)
            } catch (e: ApiException) {
                // Only ApiException becomes a per-connection error; any other exception ends the
                // whole call.
                mapOf("connection" to connection, "error" to e.message)
            }
        }
    }
}
