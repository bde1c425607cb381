/*
 * Drives the scene, diagram and walkthrough routes against a temporary folder holding a small
 * Kotlin shop, a SQL schema and a Python function. Every test calls openShop first, which installs
 * the routes, writes the files, opens the folder and polls /api/status until the index reports
 * "ready"; symbol queries before that point would find nothing. The get helper parses each
 * response as JSON, and strings reads one field from each element of an array. The history test
 * also turns the folder into a git repository, while the 404 test relies on it not being one.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Scenes, the activity scene and walkthroughs on a small shop folder, through the routes as registered. */
class SceneRoutesTest {
    /**
     * The server's own data directory, given to appServer, kept apart from the project folder that
     * is opened.
     */
    @TempDir lateinit var dataDir: Path

    @TempDir lateinit var folder: Path

    private val shop = """
        package shop

        fun checkout(total: Int, coupon: String?): Int {
            var sum = total
            if (coupon != null) {
                sum = discount(sum, coupon)
            } else {
                log("no coupon")
            }
            for (i in 0 until 2) {
                audit(sum)
            }
            return sum
        }

        fun discount(amount: Int, code: String): Int {
            return amount - code.length
        }

        fun log(text: String) = println(text)

        fun audit(value: Int) = println(value)
    """.trimIndent()

    /**
     * Holds a one-line table, a comment line and a multi-line table whose primary key is a
     * trailing clause, so the schema scene must mark orders.id from that clause and read the
     * inline REFERENCES as an orders-to-customers link on customer_id.
     */
    private val schema = """
        CREATE TABLE customers (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
        -- orders belong to a customer
        CREATE TABLE orders (
            id INTEGER,
            customer_id INTEGER REFERENCES customers(id),
            total NUMERIC(10, 2),
            PRIMARY KEY (id)
        );
    """.trimIndent()

    /**
     * Shadows the client's get, so any body that is not JSON, such as a plain-text error, throws
     * here rather than failing an assertion.
     */
    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.openShop() {
        installRoutes(appServer(dataDir))
        Files.createDirectories(folder.resolve("src"))
        Files.writeString(folder.resolve("src/Shop.kt"), shop + "\n")
        Files.writeString(folder.resolve("schema.sql"), schema + "\n")
        // Python source whose loop holds an if/continue and an elif/break, used to check how
        // blocks and loop exits are read from indentation.
        Files.writeString(folder.resolve("src/grade.py"), "def grade(scores, limit):\n    for s in scores:\n        if s > limit:\n            continue\n        elif s < 0:\n            break\n    return limit\n")
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
        // Polls up to 50 times at 100 ms, about five seconds in all, before giving up.
        repeat(50) {
            if (get("/api/status")["state"].asString() == "ready") return
            delay(100)
        }
        error("the index never got ready")
    }

    /**
     * The identity is passed with -c on each call, so commits work without any global git
     * configuration; the exit code is returned but never checked.
     */
    private fun git(vararg args: String) =
        ProcessBuilder(listOf("git", "-C", folder.toString(), "-c", "user.name=Ada", "-c", "user.email=a@a") + args).start().waitFor()

    private fun JsonNode.strings(field: String) = toList().map { it[field].asString() }

    @Test
    fun `function, tour, impact, schema and history scenes come from the index and the folder`() = testApplication {
        // The repository is created before the folder is opened, and the commits come after, with
        // the schema committed last so that it is the newest entry in the history.
        git("init", "-q")
        openShop()
        git("add", "src")
        git("commit", "-qm", "shop")
        git("add", "schema.sql")
        git("commit", "-qm", "schema")
        val function = get("/api/scene/function?symbol=checkout")
        assertEquals(listOf("total", "coupon"), function["structure"]["inputs"].strings("name"))
        assertEquals(setOf("discount()", "log()", "audit()"), function["structure"]["callees"].strings("label").toSet())
        assertTrue(function["code"].asString().startsWith("fun checkout"))
        assertEquals("src/Shop.kt#checkout", get("/api/scene/tour")["entries"][0]["id"].asString())
        // Only checkout calls audit, and callers are identified as path#name.
        assertEquals(listOf("src/Shop.kt#checkout"), get("/api/scene/impact?symbol=audit")["callers"].toList().map { it["node"]["id"].asString() })
        val tables = get("/api/scene/schema")
        assertEquals(listOf("customers", "orders"), tables["tables"].strings("name"))
        assertEquals(listOf("id", "customer_id", "total"), tables["tables"][1]["columns"].strings("name"))
        assertTrue(tables["tables"][1]["columns"][0]["primaryKey"].asBoolean())
        assertEquals(listOf("orders", "customers", "customer_id"), tables["links"][0].let { listOf(it["from"], it["to"], it["column"]).map(JsonNode::asString) })
        val history = get("/api/scene/history")
        assertEquals(listOf("schema", "shop"), history["commits"].strings("message"))
        assertEquals(listOf("schema.sql"), history["commits"][0]["files"].toList().map { it.asString() })
    }

    @Test
    fun `the activity diagram, structure and a value's journey read the function's source`() = testApplication {
        openShop()
        val scene = get("/api/diagram/scene/activity?symbol=checkout")
        assertEquals("activity:src/Shop.kt#checkout", scene["id"].asString())
        val nodes = scene["diagram"]["nodes"]
        // The start and end nodes come first, then the body in source order: var sum (action), the
        // if (decision), discount, log, the for (loop), audit, and return. Index 3 is therefore
        // the if.
        assertEquals(listOf("start", "end", "action", "decision", "call", "call", "loop", "call", "return"), nodes.strings("kind"))
        assertEquals("coupon != null", nodes[3]["title"].asString())
        val branches = scene["diagram"]["edges"].filter { it["from"].asString() == nodes[3]["id"].asString() }
        assertEquals(listOf("yes", "no"), branches.map { it["label"].asString() })
        // The plain activity route must return the same nodes as the diagram embedded in the
        // scene.
        assertEquals(nodes.toList(), get("/api/diagram/activity?symbol=checkout")["nodes"].toList())
        // Python blocks by colons, elif as a nested decision; continue goes back to the loop, break leaves it.
        val grade = get("/api/diagram/activity?symbol=grade")
        assertEquals(listOf("start", "end", "loop", "decision", "action", "decision", "action", "return"), grade["nodes"].strings("kind"))
        // Ids follow the node order from n0: n2 is the loop, n4 the continue action and n6 the
        // break action, with n7 the return. Continue must lead back to n2, and break must lead out
        // to n7.
        assertEquals(setOf("n4>n2", "n6>n7"), grade["edges"].filter { it["from"].asString() in setOf("n4", "n6") }.map { "${it["from"].asString()}>${it["to"].asString()}" }.toSet())
        assertEquals(7, get("/api/walkthrough/structure?symbol=checkout")["steps"].size())
        val journey = get("/api/walkthrough/journey?symbol=checkout&name=coupon")["stops"]
        assertEquals(listOf(3, 5, 6, 16, 17), journey.toList().map { it["line"].asInt() })
        assertEquals("src/Shop.kt#discount(code)", journey[2]["into"].asString())
    }

    @Test
    fun `the walkthrough streams start, its steps in order and done`() = testApplication {
        openShop()
        // The response is a server-sent event stream; events are separated by blank lines, and
        // each one starts with an "event: type" line followed by "data: json".
        val events = client.post("/api/walkthrough") {
            setBody(Json.write(mapOf("symbol" to "checkout", "inputs" to mapOf("coupon" to "SAVE"))))
        }.bodyAsText().split("\n\n").filter { it.isNotBlank() }
        val types = events.map { it.lines().first().removePrefix("event: ") }
        assertEquals(listOf("start") + List(types.size - 2) { "step" } + "done", types)
        val steps = events.filter { it.startsWith("event: step") }.map { Json.mapper.readTree(it.substringAfter("data: "))["step"] }
        assertEquals(listOf("start", "action", "decision", "call", "loop", "call", "loop", "return", "end"), steps.map { it["node"]["kind"].asString() })
        // Only steps with a non-null branch are kept. Because coupon is set, the decision takes
        // yes and the loop reports repeat and then done.
        assertEquals(listOf("yes", "repeat", "done"), steps.mapNotNull { it["branch"]?.takeUnless(JsonNode::isNull)?.asString() })
        assertTrue(Json.mapper.readTree(events.last().substringAfter("data: "))["evaluation"]["finished"].asBoolean())
        // Without the coupon's value the walk stops at the decision, which nothing decides.
        val open = Json.mapper.readTree(client.post("/api/walkthrough/evaluate") { setBody("""{"symbol": "checkout"}""") }.bodyAsText())
        assertEquals("n3", open["openDecision"].asString())
    }

    @Test
    fun `unknown symbols and values, and a folder without git, answer 404`() = testApplication {
        openShop()
        // The empty symbol, the unknown journey name and the history of a folder that was never
        // made a git repository all count as not found.
        for (path in listOf(
            "/api/scene/function?symbol=nope", "/api/scene/impact?symbol=nope", "/api/diagram/scene/activity?symbol=nope",
            "/api/diagram/activity?symbol=nope", "/api/walkthrough/structure?symbol=", "/api/diagram/sequence?symbol=nope",
            "/api/walkthrough/journey?symbol=checkout&name=nothing", "/api/scene/history",
        )) assertEquals(404, client.get(path).status.value, path)
        assertEquals(404, client.post("/api/walkthrough/evaluate") { setBody("""{"symbol": "nope"}""") }.status.value)
    }
}
