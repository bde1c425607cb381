/*
 * Exercises DefaultWorkspaceManager as Main builds it, with a resolveRoot that maps each indexed
 * folder to an index file under a temporary data folder. Each test writes SampleProject, or its
 * own files, into a temp folder and calls index before any query. The engine is then asked about
 * graph edges as caller-to-callee id pairs, call chains by depth and direction, ranked search
 * hits, a rescan after an edit, and a git revision view. Node ids take the form path#Owner.member.
 */
package com.altatix.workspace

import app.routes.AppPaths
import app.routes.SampleProject
import com.altatix.client.response.GraphResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The engine as Main creates it for `scan` and `search`. */
class DefaultWorkspaceManagerTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private fun engine() = DefaultWorkspaceManager(resolveRoot = { AppPaths.workspaceIndexPath(dataDir, it) })

    /**
     * Reduces edges to a set of (from, to) pairs, dropping any other edge fields and duplicates.
     */
    private fun GraphResponse.calls(): Set<Pair<String, String>> = edges.map { it.from to it.to }.toSet()

    @Test
    fun `scan maps functions and the calls between them, and search ranks hits with their lines`() = runBlocking {
        SampleProject.writeTo(folder)
        val engine = engine()
        val graph = engine.index(folder)
        // files counts every file written, and not only parsed sources: the next test counts a
        // lone notes.txt as 1.
        assertEquals(SampleProject.files.size, graph.files)
        assertTrue("src/Main.kt#main" to "src/Main.kt#greet" in graph.calls())
        assertTrue(Files.isRegularFile(AppPaths.workspaceIndexPath(dataDir, folder)))

        val result = engine.search("greet", 10)
        val first = result.hits.first()
        assertEquals("src/Main.kt" to "greet", first.file to first.symbol)
        assertEquals(9, first.startLine)
        assertEquals("fun greet(name: String) {", first.excerpt.lines().first())
        assertEquals(first.startLine, first.excerptStartLine)
    }

    @Test
    fun `a folder with no source files gives an empty graph`() = runBlocking {
        Files.writeString(folder.resolve("notes.txt"), "nothing to parse")
        val graph = engine().index(folder)
        // The text file counts as one file but yields no nodes and no edges.
        assertEquals(1, graph.files)
        assertTrue(graph.nodes.isEmpty() && graph.edges.isEmpty())
    }

    @Test
    fun `calls resolve across files and languages through receivers, owners and self`() = runBlocking {
        val calls = engine().index(SampleProject.writeTo(folder)).calls()
        // Each pair needs a different kind of resolution. A constructor call resolves to the class
        // id (Store) and a receiver call to Store.save. Others resolve within an owner
        // (Store.check, Billing.fee), across classes in one Java file (Tax.rate), through Python
        // self (Report.header) and through Go receivers (Server.handle).
        val expected = listOf(
            "src/Main.kt#main" to "src/Store.kt#Store",
            "src/Main.kt#main" to "src/Store.kt#Store.save",
            "src/Store.kt#Store.save" to "src/Store.kt#Store.check",
            "java/Billing.java#Billing.total" to "java/Billing.java#Tax.rate",
            "java/Billing.java#Billing.total" to "java/Billing.java#Billing.fee",
            "py/report.py#Report.render" to "py/report.py#Report.header",
            "py/report.py#build_report" to "py/report.py#Report.render",
            "web/app.js#start" to "web/app.js#load",
            "web/view.ts#View.draw" to "web/view.ts#View.size",
            "go/server.go#Server.Serve" to "go/server.go#Server.handle",
            "go/server.go#Run" to "go/server.go#Server.Serve",
        )
        // Checks containment only, so extra edges do not fail the test.
        expected.forEach { assertTrue(it in calls, "missing $it in $calls") }
        // Calls only go from the caller to the callee.
        assertTrue("src/Main.kt#greet" to "src/Main.kt#main" !in calls)
    }

    @Test
    fun `call chains keep to their depth and direction`() = runBlocking {
        val engine = engine()
        engine.index(SampleProject.writeTo(folder))
        // Depth 1 gives main plus its direct callees. Store.check is two steps away (main →
        // Store.save → Store.check), so it appears only with null depth, which sets no limit.
        val callees = engine.callChain("src/Main.kt#main", 1, "callees").nodes.map { it.id }.toSet()
        assertEquals(setOf("src/Main.kt#main", "src/Main.kt#greet", "src/Store.kt#Store", "src/Store.kt#Store.save"), callees)
        val deep = engine.callChain("src/Main.kt#main", null, "callees").nodes.map { it.id }
        assertTrue("src/Store.kt#Store.check" in deep)
        // Callers walk the edges backwards: check ← save ← main, each node once.
        val callers = engine.callChain("src/Store.kt#Store.check", null, "callers").nodes.map { it.id }.toSet()
        assertEquals(setOf("src/Store.kt#Store.check", "src/Store.kt#Store.save", "src/Main.kt#main"), callers)
    }

    @Test
    fun `search puts symbol names before paths and paths before text`() = runBlocking {
        val engine = engine()
        engine.index(SampleProject.writeTo(folder))
        val matches = engine.search("store", 20).hits.map { it.match }
        assertEquals("symbol", matches.first())
        assertTrue(matches.indexOf("path") < matches.indexOf("text"))
        // The hit order must equal its own stable sort by rank symbol < path < text, so no
        // lower-ranked kind comes before a higher one.
        assertEquals(matches.sortedBy { listOf("symbol", "path", "text").indexOf(it) }, matches)
    }

    @Test
    fun `a rescan parses the changed file and keeps the rest`() = runBlocking {
        val engine = engine()
        engine.index(SampleProject.writeTo(folder))
        // After this edit, load no longer exists in app.js and start calls stop.
        Files.writeString(folder.resolve("web/app.js"), "function start() { return stop(); }\nfunction stop() { return 0; }\n")
        engine.rescan()
        // graph() after the rescan shows the edited file's new edges, and Main.kt's edges stay as
        // indexed.
        val graph = engine.graph()
        assertTrue("web/app.js#start" to "web/app.js#stop" in graph.calls())
        assertTrue(graph.nodes.none { it.id == "web/app.js#load" })
        assertTrue("src/Main.kt#main" to "src/Main.kt#greet" in graph.calls())
    }

    @Test
    fun `a revision view reads the files as they were committed`() = runBlocking {
        SampleProject.writeTo(folder)
        // The identity is set inline so the commit works without any git config, and every git
        // step must exit 0.
        fun git(vararg args: String) = assertEquals(0, ProcessBuilder(listOf("git", "-C", folder.toString(), "-c", "user.name=t", "-c", "user.email=t@t") + args).inheritIO().start().waitFor())
        git("init", "-q")
        git("add", ".")
        git("commit", "-q", "-m", "first")
        // The working copy of Main.kt loses greet, so indexing the current files finds no
        // definition of it.
        Files.writeString(folder.resolve("src/Main.kt"), "package demo\n\nfun main() {}\n")
        val engine = engine()
        engine.index(folder)
        assertTrue(engine.definitions("greet", null).isEmpty())
        val then = engine.withRevision("HEAD") { it.definitions("greet", null) }
        assertEquals(listOf(9), then.map { it.startLine })
        assertEquals("    val store = Store()", engine.withRevision("HEAD") { it.codeSpanRange("src/Main.kt", 4, 4) }?.code)
    }
}
