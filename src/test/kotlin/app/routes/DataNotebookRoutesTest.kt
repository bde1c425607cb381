/*
 * Exercises the data-engineering and notebook-kernel HTTP routes end to end inside Ktor's test
 * application. Each test installs the routes and posts the temporary folder to /api/open before
 * any other request. The data-engineering tests expect those routes to read the SQL models and the
 * SQLite file that writeProject laid out there. Lineage answers are reduced by edges to sets of
 * from->to strings, so their order is not checked. The kernel test follows a websocket through
 * until while it posts run, interrupt, restart and shutdown, all keyed by the same notebook path.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Data engineering on a dbt-style model folder and a SQLite file; notebooks on a real Jupyter kernel. */
class DataNotebookRoutesTest {
    /**
     * Handed to appServer as the app's own data directory, apart from the project folder.
     */
    @TempDir
    lateinit var dataDir: Path

    /**
     * The project folder, which each test posts to /api/open.
     */
    @TempDir
    lateinit var folder: Path

    /**
     * Parses the whole body with the shared mapper, so a body that is not JSON throws instead of
     * reaching an assertion.
     */
    private suspend fun HttpResponse.tree(): JsonNode = Json.mapper.readTree(bodyAsText())

    /**
     * Each reference form the lineage assertions count on appears once: stg_orders reads a source,
     * orders refs stg_orders, revenue names orders as a bare table, and a file under tests refs
     * revenue.
     */
    private fun writeProject() {
        folder.resolve("models").createDirectories()
        folder.resolve("tests").createDirectories()
        folder.resolve("models/stg_orders.sql").writeText("select id, day, amount from {{ source('shop', 'orders') }}")
        // The leading comment names legacy_orders, and no edge from it is expected, so comment
        // text must not count as a reference.
        folder.resolve("models/orders.sql").writeText("-- from legacy_orders once\nselect * from {{ ref('stg_orders') }}")
        // There is no ref() here, so the orders->revenue edge can only come from matching the bare
        // table name against the model names.
        folder.resolve("models/revenue.sql").writeText("select day, sum(amount) as total from orders group by day")
        // A test file: the full lineage leaves it out, tests=true adds it, and impact reaches it
        // at distance 3.
        folder.resolve("tests/revenue_positive.sql").writeText("select * from {{ ref('revenue') }} where total < 0")
        // shop.db lies in the project folder itself, where the connectors route is expected to
        // list it.
        DriverManager.getConnection("jdbc:sqlite:${folder.resolve("shop.db")}").use { c ->
            c.createStatement().use {
                it.execute("create table orders (id integer primary key, day text not null, amount real)")
                // Two mon rows (10 and 5) and one tue row (7) give the run totals of 15.0 and 7.0
                // and describe's rowCount of 3.
                it.execute("insert into orders (day, amount) values ('mon', 10), ('mon', 5), ('tue', 7)")
            }
        }
    }

    /**
     * Collects the edges into a set of "from->to" strings, so assertions ignore order and
     * duplicates.
     */
    private fun edges(lineage: JsonNode) = lineage["edges"].toList().map { "${it["from"].asString()}->${it["to"].asString()}" }.toSet()

    @Test
    fun `connectors, lineage, impact, describe, run and a chart page`() = testApplication {
        writeProject()
        installRoutes(appServer(dataDir))
        client.postJson("/api/open", mapOf("path" to folder.toString()))
        // single() fails unless exactly one connector comes back.
        val sqlite = client.get("/api/data-engineering/connectors").tree().toList().single()
        assertEquals(listOf("shop.db"), sqlite["databases"].toList().map { it.asString() })
        // Edges come from ref(), source() and a plain table name that is a model; a commented name is not one.
        val lineage = client.get("/api/data-engineering/lineage").tree()
        // source('shop', 'orders') shows up as the node shop.orders.
        assertEquals(setOf("shop.orders->stg_orders", "stg_orders->orders", "orders->revenue"), edges(lineage))
        // The page is SVG text and is checked only for a node label that ends in revenue.
        assertContains(client.get("/api/data-engineering/lineage/page").bodyAsText(), "revenue</text>")
        val impact = client.postJson("/api/data-engineering/impact", mapOf("model" to "stg_orders")).tree()
        // Distance counts hops from stg_orders: orders is 1, revenue is 2 through the bare name,
        // and revenue_positive is 3. The list order is asserted too.
        assertEquals(listOf("orders" to 1, "revenue" to 2, "revenue_positive" to 3), impact["affected"].toList().map { it["model"].asString() to it["distance"].asInt() })

        // A binding names the database by the file name that the connectors route listed.
        val binding = mapOf("database" to "shop.db")
        assertEquals("orders", client.postJson("/api/data-engineering/relations", binding).tree()[0]["name"].asString())
        val described = client.postJson("/api/data-engineering/describe", mapOf("binding" to binding, "relation" to "orders")).tree()
        assertEquals(3, described["rowCount"].asInt())
        assertEquals(listOf("id", "day", "amount"), described["columns"].toList().map { it["name"].asString() })
        val sql = "select day, sum(amount) as total from orders group by day order by day"
        val read = client.postJson("/api/data-engineering/run", mapOf("binding" to binding, "sql" to sql)).tree()
        // amount is a real column, so the sums come back as doubles: mon gives 10 + 5 = 15.0, and
        // tue gives 7.0.
        assertEquals("[[\"mon\",15.0],[\"tue\",7.0]]", read["rows"].toString())
        // The chart request reuses the run's columns and rows as JsonNode values, unchanged.
        val chart = mapOf("title" to "Revenue", "columns" to read["columns"], "rows" to read["rows"])
        // Of day and total, only the numeric total is expected as a y series.
        assertEquals(listOf("total"), client.postJson("/api/data-engineering/chart/check", chart).tree()["y"].toList().map { it.asString() })
        assertContains(client.postJson("/api/data-engineering/chart/page", chart).bodyAsText(), "<svg class=chart")
    }

    @Test
    fun `lineage walks from a focus and shows tests on request, reads are read-only and answer the database's message`() = testApplication {
        writeProject()
        installRoutes(appServer(dataDir))
        client.postJson("/api/open", mapOf("path" to folder.toString()))
        // With depth=1 the walk stops one hop above orders, so shop.orders->stg_orders is not
        // included.
        val up = client.get("/api/data-engineering/lineage?focus=orders&direction=upstream&depth=1").tree()
        assertEquals(setOf("stg_orders->orders"), edges(up))
        // direction=down is accepted here, and tests=true adds the test file below revenue. No
        // depth is given, so the walk goes to the end.
        val down = client.get("/api/data-engineering/lineage?focus=orders&direction=down&tests=true").tree()
        assertEquals(setOf("orders->revenue", "revenue->revenue_positive"), edges(down))
        assertEquals(404, client.get("/api/data-engineering/lineage?focus=nope").status.value)

        val binding = mapOf("database" to "shop.db")
        // RETURNING makes the delete yield rows like a query, yet the run route must refuse it
        // with 400.
        val write = client.postJson("/api/data-engineering/run", mapOf("binding" to binding, "sql" to "delete from orders returning id"))
        assertEquals(400, write.status.value)
        assertContains(write.bodyAsText(), "readonly")
        // prepare passes the database's own error text through in the body.
        val bad = client.postJson("/api/data-engineering/prepare", mapOf("binding" to binding, "sql" to "select nope from orders"))
        assertContains(bad.bodyAsText(), "no such column: nope")
    }

    /**
     * Drops every event that fails test and returns the first that passes. Each frame is cast to
     * Binary, so a text frame throws, and the one-minute timeout ends a wait for an event that
     * never comes.
     */
    private suspend fun DefaultClientWebSocketSession.until(test: (JsonNode) -> Boolean): JsonNode = withTimeout(60_000) {
        var event: JsonNode
        do event = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes()) while (!test(event))
        event
    }

    @Test
    fun `a kernel runs a cell onto the socket, is interrupted, restarted and shut down, an unknown kernel is 404`() = testApplication {
        installRoutes(appServer(dataDir))
        client.postJson("/api/open", mapOf("path" to folder.toString()))
        val nb = mapOf("path" to "analysis.ipynb")
        // The test client lacks the WebSockets plugin, so a second client opens the live socket.
        // The POSTs inside the block still go through the plain client.
        createClient { install(WebSockets) }.webSocket("/api/notebook/kernel/live?path=analysis.ipynb") {
            // Before any code runs, the first status event for this path reports the state none.
            assertEquals("none", until { it["type"].asString() == "status" }["state"].asString())
            client.postJson("/api/notebook/kernel/run", nb + ("code" to "print(6 * 7)"))
            assertEquals("42\n", until { it["type"].asString() == "stream" }["text"].asString())

            // The 60-second sleep keeps the cell running. Waiting for busy makes sure the
            // interrupt arrives after execution has started.
            client.postJson("/api/notebook/kernel/run", nb + ("code" to "import time; time.sleep(60)"))
            until { it["type"].asString() == "status" && it["state"].asString() == "busy" }
            assertEquals(200, client.postJson("/api/notebook/kernel/interrupt", nb).status.value)
            // The interrupt shows up on the socket as an error event whose text names
            // KeyboardInterrupt.
            assertContains(until { it["type"].asString() == "error" }["text"].asString(), "KeyboardInterrupt")
        }
        assertEquals(200, client.postJson("/api/notebook/kernel/restart", nb).status.value)
        // shutdown answers with the state dead. Afterwards the path has no kernel, so the status
        // query says none and interrupt gets 404.
        assertEquals("dead", client.postJson("/api/notebook/kernel/shutdown", nb).tree()["state"].asString())
        assertEquals("none", client.get("/api/notebook/kernel?path=analysis.ipynb").tree()["state"].asString())
        val unknown = client.postJson("/api/notebook/kernel/interrupt", nb)
        assertEquals(404, unknown.status.value)
        assertTrue("No kernel" in unknown.bodyAsText())
    }
}
