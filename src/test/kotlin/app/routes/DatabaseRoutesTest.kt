/*
 * Drives the /api/database routes against real PostgreSQL, MariaDB and Redis processes. The
 * companion object starts these once for the whole class, on free loopback ports. Each test calls
 * start to install the routes and open the temporary folder. It then registers connections with
 * connect, whose returned id every later call passes back. runSql sends SQL with its parameters as
 * a JSON list. post, postJson and get turn the answers into responses or JsonNode trees. The port
 * fields are set in startServers before any test runs, and stopServers stops the servers after all
 * tests have run.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** PostgreSQL, MariaDB and Redis servers of the test's own on loopback, reached through /api/database. */
class DatabaseRoutesTest {
    /**
     * The app's own data directory, passed to appServer.
     */
    @TempDir
    lateinit var dataDir: Path

    /**
     * Opened as the project; the schema test writes its SQL files under db here.
     */
    @TempDir
    lateinit var folder: Path

    /**
     * Must run first in each test, since the routes answer against the folder posted to /api/open.
     */
    private suspend fun ApplicationTestBuilder.start() {
        installRoutes(appServer(dataDir))
        post("/api/open", mapOf("path" to folder.toString()))
    }

    /**
     * Returns the raw response, so callers can check the status as well as the body.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): HttpResponse = client.post(path) { setBody(Json.write(body)) }

    private suspend fun ApplicationTestBuilder.postJson(path: String, body: Any): JsonNode = Json.mapper.readTree(post(path, body).bodyAsText())

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    /**
     * password defaults to null, which the PostgreSQL cluster accepts because initdb set trust
     * authentication. Returns the id of the new connection.
     */
    private suspend fun ApplicationTestBuilder.connect(engine: String, port: Int, database: String, user: String, password: String? = null): String =
        postJson("/api/database/connections", mapOf("engine" to engine, "port" to port, "database" to database, "user" to user, "password" to password))["id"].asString()

    /**
     * The params fill the ? placeholders in order as a JSON list, and vararg Any? lets a value be
     * null.
     */
    private suspend fun ApplicationTestBuilder.runSql(id: String, sql: String, vararg params: Any?): HttpResponse =
        post("/api/database/queries", mapOf("connection" to id, "sql" to sql, "params" to params.toList()))

    @Test
    fun `PostgreSQL and MariaDB connect, list their tables, run queries and review indexes`() = testApplication {
        start()
        // Both engines run the same script against their own shop database. PostgreSQL logs in as
        // test with no password, MariaDB as shop with its password.
        for ((engine, id) in listOf("postgres" to connect("postgres", pgPort, "shop", "test"), "mariadb" to connect("mariadb", myPort, "shop", "shop", "secret"))) {
            val created = runSql(id, "CREATE TABLE users (id INT PRIMARY KEY, name VARCHAR(40))")
            // The response body becomes the failure message if the create is not answered with
            // 200.
            assertEquals(200, created.status.value, created.bodyAsText())
            runSql(id, "CREATE TABLE orders (id INT PRIMARY KEY, user_id INT REFERENCES users(id))")
            runSql(id, "INSERT INTO users VALUES (1, 'ada'), (2, 'bob')")
            // Both engines are expected to list the two tables by name, orders before users.
            assertEquals(listOf("orders", "users"), get("/api/database/connections/$id/objects").toList().map { it["name"].asString() }, engine)
            assertEquals(listOf("id", "name"), get("/api/database/connections/$id/table?name=users")["columns"].toList().map { it["name"].asString() })
            // 0 is bound to id > ?, so both rows match, in id order.
            val rows = Json.mapper.readTree(runSql(id, "SELECT name FROM users WHERE id > ? ORDER BY id", 0).bodyAsText())
            assertEquals("[[\"ada\"],[\"bob\"]]", rows["rows"].toString(), engine)
        }
        // The review finds the foreign key no index starts with (PostgreSQL does not index it by itself).
        val pg = get("/api/database/connections").toList().first { it["engine"].asString() == "postgres" }["id"].asString()
        val run = postJson("/api/database/connections/$pg/indexes/review", emptyMap<String, Any>())["run"].asString()
        // Starting a review returns a run id. Posting to that run returns its events as
        // server-sent-event text, ending in an event named done.
        val events = post("/api/database/connections/$pg/indexes/reviews/$run", emptyMap<String, Any>()).bodyAsText()
        // orders.user_id has a foreign key but only the primary-key index on id, so the suggested
        // index is orders_user_id_idx.
        assertTrue("CREATE INDEX orders_user_id_idx ON orders (user_id)" in events && "event: done" in events, events)
    }

    @Test
    fun `a bad query answers the database's own message`() = testApplication {
        start()
        // Connects to the postgres database rather than shop.
        val response = runSql(connect("postgres", pgPort, "postgres", "test"), "SELECT * FROM no_such_table")
        assertEquals(400, response.status.value)
        // With the 400 status, the message field carries PostgreSQL's own wording.
        assertTrue("relation \"no_such_table\" does not exist" in Json.mapper.readTree(response.bodyAsText())["message"].asString(), response.bodyAsText())
        // The check route registers no connection. Its message field is expected to hold MariaDB's
        // access-denied text.
        val wrongPassword = postJson("/api/database/connections/check", mapOf("engine" to "mariadb", "port" to myPort, "database" to "shop", "user" to "shop", "password" to "wrong"))
        assertTrue("Access denied for user 'shop'" in wrongPassword["message"].asString(), wrongPassword.toString())
    }

    @Test
    fun `values are bound as parameters, never spliced into the SQL`() = testApplication {
        start()
        val id = connect("postgres", pgPort, "postgres", "test")
        runSql(id, "CREATE TABLE notes (body TEXT)")
        // Pasted into the SQL, this string would close the literal and drop the table. Bound as a
        // parameter, it is stored as one value.
        val evil = "x'); DROP TABLE notes; --"
        // updated counts the single inserted row.
        assertEquals(1, Json.mapper.readTree(runSql(id, "INSERT INTO notes VALUES (?)", evil).bodyAsText())["updated"].asInt())
        // The expected row is the same string encoded by the same JSON writer, so quotes and
        // semicolons come back unchanged.
        assertEquals("[[${Json.write(evil)}]]", Json.mapper.readTree(runSql(id, "SELECT body FROM notes").bodyAsText())["rows"].toString())
    }

    @Test
    fun `SQL schema roots, diagram and a migration's before and after`() = testApplication {
        Files.createDirectories(folder.resolve("db"))
        // Two files define three tables. The first has a leading comment and a named table
        // constraint. The second uses an inline REFERENCES with a space before the parenthesis.
        Files.writeString(folder.resolve("db/001_init.sql"), "-- users first\nCREATE TABLE users (id SERIAL PRIMARY KEY, email TEXT NOT NULL);\nCREATE TABLE orders (id SERIAL PRIMARY KEY, user_id INT, CONSTRAINT fk FOREIGN KEY (user_id) REFERENCES users(id));\n")
        Files.writeString(folder.resolve("db/002_items.sql"), "CREATE TABLE items (id INT, order_id INT REFERENCES orders (id));")
        start()
        // roots lists each directory that holds schema SQL, with its count of tables.
        assertEquals("""[{"dir":"db","tables":3}]""", get("/api/database/roots").toString())
        val diagram = get("/api/database/diagram?root=db")
        // Links come in file order, one from the table constraint and one from the inline
        // reference.
        assertEquals(listOf("orders.user_id>users", "items.order_id>orders"), diagram["links"].toList().map { "${it["from"].asString()}.${it["fromColumn"].asString()}>${it["to"].asString()}" })
        // The edited text is compared with the schema: dropping orders marks it dropped, the added
        // column marks users changed, and nothing is added.
        val migration = postJson("/api/database/migration", mapOf("path" to "db/002_items.sql", "text" to "DROP TABLE orders; ALTER TABLE users ADD COLUMN name TEXT;"))
        assertEquals("[] [\"orders\"] [\"users\"]", "${migration["added"]} ${migration["dropped"]} ${migration["changed"]}")
        // src/x.sql lies under no schema root, so it is answered with 404.
        assertEquals(404, post("/api/database/migration", mapOf("path" to "src/x.sql", "text" to "")).status.value)
    }

    @Test
    fun `Redis keys, a key's value and a command`() = testApplication {
        start()
        // For Redis, the database string is the database number, and the user is empty.
        val id = connect("redis", redisPort, "0", "")
        // A command goes as a list of words; RPUSH's reply is not checked.
        postJson("/api/database/connections/$id/redis/command", mapOf("command" to listOf("RPUSH", "queue", "a", "b")))
        assertEquals("OK", postJson("/api/database/connections/$id/redis/command", mapOf("command" to listOf("SET", "greeting", "hi there")))["reply"].asString())
        // Each key comes back with its Redis type, greeting before queue.
        assertEquals(listOf("greeting:string", "queue:list"), get("/api/database/connections/$id/redis/keys?pattern=*")["keys"].toList().map { "${it["name"].asString()}:${it["type"].asString()}" })
        // A list key's value is its elements in push order.
        assertEquals("[\"a\",\"b\"]", get("/api/database/connections/$id/redis/key?name=queue")["value"].toString())
    }

    companion object {
        @TempDir
        @JvmStatic
        lateinit var servers: Path
        /**
         * Only MariaDB and Redis are kept here. PostgreSQL is started and stopped through pg_ctl.
         */
        private val processes = mutableListOf<Process>()
        private var pgPort = 0
        private var myPort = 0
        private var redisPort = 0
        private lateinit var pgData: Path
        /**
         * Takes the last version directory under /usr/lib/postgresql by name, then its bin folder.
         */
        private val pgBin: Path by lazy { Files.list(Path.of("/usr/lib/postgresql")).use { it.sorted().toList().last() }.resolve("bin") }

        /**
         * Binding port 0 lets the OS pick a free port. The socket is closed and the number is
         * handed to a server started afterwards.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        /**
         * The output is read to its end before waiting. A non-zero exit, or a run longer than 120
         * seconds, fails with the command line and its output.
         */
        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0) { "${command.joinToString(" ")}: $output" }
        }

        /**
         * Tries a TCP connect up to 300 times, 100 ms apart (about 30 seconds), and returns on the
         * first success.
         */
        private fun waitFor(port: Int) {
            repeat(300) { if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) return; Thread.sleep(100) }
            error("Nothing answered on $port")
        }

        /**
         * Runs once before any test, so every port field is set before a test reads it.
         */
        @BeforeAll
        @JvmStatic
        fun startServers() {
            // PostgreSQL refuses root: its cluster belongs to the postgres user Debian's package adds.
            pgData = servers.resolve("pg")
            Files.createDirectories(pgData)
            // initdb and pg_ctl run as postgres, so that user gets the whole tree; 755 keeps the
            // directory readable and enterable by others.
            run("chown", "-R", "postgres", servers.toString())
            run("chmod", "755", servers.toString())
            pgPort = freePort()
            // trust lets the superuser test log in without a password.
            run("runuser", "-u", "postgres", "--", "$pgBin/initdb", "-D", "$pgData", "-A", "trust", "-U", "test")
            // -w waits until the server accepts connections. -k puts the socket in servers, and
            // TCP listens only on loopback.
            run("runuser", "-u", "postgres", "--", "$pgBin/pg_ctl", "-D", "$pgData", "-w", "-l", "$servers/pg.log", "-o", "-p $pgPort -k $servers -c listen_addresses=127.0.0.1", "start")
            // Runs as the calling user and reaches the server over its Unix socket in servers, as
            // test.
            run("$pgBin/createdb", "-h", "$servers", "-p", "$pgPort", "-U", "test", "shop")
            val my = servers.resolve("my")
            myPort = freePort()
            // --no-defaults keeps system option files out of this instance, here and in the two
            // MariaDB calls below.
            run("mariadb-install-db", "--no-defaults", "--datadir=$my", "--user=root", "--auth-root-authentication-method=normal")
            // mariadbd stays in the foreground, so its Process is kept for stopServers, and its
            // output goes to my.log.
            processes += ProcessBuilder("mariadbd", "--no-defaults", "--datadir=$my", "--socket=$servers/my.sock", "--port=$myPort", "--bind-address=127.0.0.1", "--skip-name-resolve", "--user=root", "--pid-file=$servers/my.pid")
                .redirectErrorStream(true).redirectOutput(servers.resolve("my.log").toFile()).start()
            // The mariadb client below needs the server up; polling the TCP port is how the code
            // waits for that.
            waitFor(myPort)
            run("mariadb", "--no-defaults", "--socket=$servers/my.sock", "-uroot", "-e", "CREATE DATABASE shop; CREATE USER 'shop'@'127.0.0.1' IDENTIFIED BY 'secret'; GRANT ALL ON shop.* TO 'shop'@'127.0.0.1';")
            redisPort = freePort()
            // An empty --save and --appendonly no keep this Redis from writing its data to disk.
            processes += ProcessBuilder("redis-server", "--port", "$redisPort", "--bind", "127.0.0.1", "--save", "", "--appendonly", "no").redirectErrorStream(true).redirectOutput(servers.resolve("redis.log").toFile()).start()
            waitFor(redisPort)
        }

        /**
         * Runs once after all tests.
         */
        @AfterAll
        @JvmStatic
        fun stopServers() {
            // Each process gets up to 20 seconds to exit after destroy.
            processes.forEach { it.destroy(); it.waitFor(20, TimeUnit.SECONDS) }
            // runCatching lets teardown finish even if pg_ctl fails.
            runCatching { run("runuser", "-u", "postgres", "--", "$pgBin/pg_ctl", "-D", "$pgData", "-m", "fast", "stop") }
        }
    }
}
