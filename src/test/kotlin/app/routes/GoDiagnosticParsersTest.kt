/*
 * Runs the Go toolchain on small programs written into a temp folder and feeds its real output to
 * the diagnostic routes or straight to the parsers: a panicking program's goroutine dump, two
 * benchmark runs, CPU and memory profiles with the GC trace, and a pasted govulncheck stream. The
 * helper post installs the routes, opens the folder through /api/open and only then sends its
 * request. For that reason each test calls it once and sends any later request through client or
 * the parser objects. go runs in dir with stderr merged, so panics and runtime traces land in the
 * text it returns.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The Go diagnostic routes' parsers on real go output, through the routes as the server joins them. */
class GoDiagnosticParsersTest {
    /**
     * Working folder: the Go sources are written here, go runs here and /api/open points here, and
     * the pprof files are read from it by name.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Data folder given to appServer, kept apart from the opened folder.
     */
    @TempDir
    lateinit var dataDir: Path

    /**
     * Each call installs the routes afresh and reopens dir, so each test calls it only once.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): JsonNode {
        installRoutes(appServer(dataDir))
        client.post("/api/open") { setBody(Json.write(mapOf("path" to dir.toString()))) }
        return Json.mapper.readTree(client.post(path) { setBody(Json.write(body)) }.bodyAsText())
    }

    /**
     * Merges stderr into stdout, so the output holds panic dumps and GODEBUG traces. Reading to
     * the end waits for the stream to close. The exit code is not checked, so a failing run still
     * returns its text.
     */
    private fun go(vararg args: String, env: Map<String, String> = emptyMap()): String {
        val pb = ProcessBuilder("go", *args).directory(dir.toFile()).redirectErrorStream(true)
        pb.environment().putAll(env)
        return pb.start().inputStream.bufferedReader().readText()
    }

    /**
     * Writes a one-package module with the given Concat body and a benchmark that calls
     * Concat(300) b.N times, so the two bodies below run under the same benchmark.
     */
    private fun module(concat: String) {
        dir.resolve("go.mod").writeText("module example.com/m\n")
        dir.resolve("m.go").writeText("package m\nimport \"strings\"\nfunc Concat(n int) string {\n$concat\n}\n")
        dir.resolve("m_test.go").writeText("package m\nimport \"testing\"\nfunc BenchmarkConcat(b *testing.B) {\nfor i := 0; i < b.N; i++ { Concat(300) }\n}\n")
    }

    /**
     * Builds a new string on each +=, so bytes and allocations grow with n; builder instead
     * appends into one growing buffer.
     */
    private val naive = "s := \"\"\nfor i := 0; i < n; i++ { s += strings.Repeat(\"x\", i%7) }\nreturn s"
    private val builder = "var b strings.Builder\nfor i := 0; i < n; i++ { b.WriteString(strings.Repeat(\"x\", i%7)) }\nreturn b.String()"

    @Test
    fun `goroutine dump clusters by state and stack, flags crowds and long waits`() = testApplication {
        // Twelve workers block on a channel nobody sends to, and one goroutine blocks on a mutex
        // that main holds. After 100 ms main panics, and GOTRACEBACK=all makes the panic print
        // every goroutine: 12 + 1 + main = 14, of which 13 are blocked.
        dir.resolve("main.go").writeText(
            "package main\nimport (\"sync\"; \"time\")\nfunc worker(ch chan int) { <-ch }\nfunc main() {\nch := make(chan int)\n" +
                "for i := 0; i < 12; i++ { go worker(ch) }\nvar mu sync.Mutex\nmu.Lock()\ngo mu.Lock()\ntime.Sleep(100 * time.Millisecond)\npanic(1)\n}\n",
        )
        val snapshot = post("/api/go/goroutines/parse", mapOf("dump" to go("run", "main.go", env = mapOf("GOTRACEBACK" to "all"))))
        assertEquals(listOf(14, 13, 1), listOf("total", "blocked", "suspectLeaks").map { snapshot[it].asInt() })
        // The first cluster is the twelve workers: they share state and stack, and main.main
        // started each of them.
        val workers = snapshot["clusters"].first()
        assertEquals(listOf("chan receive", "main.worker", "main.main"), listOf(workers["state"], workers["signature"], workers["createdBy"]["function"]).map { it.asString() })
        assertEquals(12, workers["goroutineIds"].size())
        // The mutex goroutine forms a cluster of its own. Its first sample frame is marked system,
        // and it is not counted as a suspect leak.
        val lock = snapshot["clusters"].single { it["category"].asString() == "lock" }
        assertTrue(!lock["suspectLeak"].asBoolean() && lock["sampleFrames"].first()["system"].asBoolean())

        // A lone goroutine waiting 15 minutes is flagged on its wait alone, with no crowd.
        val alone = GoroutineParser.parse("goroutine 7 [select, 15 minutes]:\nmain.loop()\n\t/src/main.go:3 +0x1f\n")
        assertEquals(15, alone.clusters.single().maxWaitMinutes)
        assertTrue(alone.clusters.single().suspectLeak)
    }

    @Test
    fun `benchmark diff of two runs compares time, bytes and allocations`() = testApplication {
        module(naive)
        // -run=^$ matches no test, -benchtime=2000x fixes the iteration count, and -benchmem adds
        // bytes and allocations per op. The same command runs again after module(builder) rewrites
        // m.go.
        val before = go("test", "-run=^$", "-bench=.", "-benchmem", "-benchtime=2000x", ".")
        module(builder)
        val after = go("test", "-run=^$", "-bench=.", "-benchmem", "-benchtime=2000x", ".")
        // The single delta is BenchmarkConcat. Both raw outputs go into the failure message, since
        // timings vary between runs.
        val delta = post("/api/go/bench/diff", mapOf("before" to before, "after" to after)).single()
        assertEquals("faster", delta["verdict"].asString(), "$before\n$after")
        assertTrue(delta["allocsDeltaPct"].asDouble() < 0 && delta["bytesDeltaPct"].asDouble() < -50)
        // A benchmark that is only in the after text is reported as added.
        assertEquals("added", com.altatix.diagnostic.go.GoBenchmarkDiff.compare("", after).single().verdict)
    }

    @Test
    fun `pprof profiles and gc trace of one test run are read`() = testApplication {
        module(naive)
        // The CPU and memory profiles are written into dir, where the pprof routes look for them.
        // gctrace=1 prints a line per collection and schedtrace=100 prints a scheduler line every
        // 100 ms, both to stderr and so into output.
        val output = go(
            "test", "-run=^$", "-bench=.", "-benchtime=400ms", "-cpuprofile=cpu.pprof", "-memprofile=mem.pprof", ".",
            env = mapOf("GODEBUG" to "gctrace=1,schedtrace=100"),
        )
        val cpu = post("/api/go/pprof/inspect", mapOf("file" to "cpu.pprof", "metric" to "cpu"))
        // The CPU profile's sample types are samples and cpu, in nanoseconds.
        assertEquals(listOf("samples", "cpu", "nanoseconds"), cpu["metrics"].toList().map { it["type"].asString() } + cpu["unit"].asString())
        assertEquals(listOf("cpu.pprof", "mem.pprof"), Json.mapper.readTree(client.get("/api/go/pprof/files").bodyAsText()).toList().map { it.asString() }.sorted())
        // A metric the profile has is selected as asked.
        assertEquals("inuse_space", PprofReader.summarize(dir.resolve("mem.pprof"), "inuse_space")!!.selectedType)
        // An unknown metric falls back to the default: alloc_space in go test's allocs profile.
        val mem = PprofReader.summarize(dir.resolve("mem.pprof"), "no-such-metric")!!
        assertEquals("alloc_space" to "bytes", mem.selectedType to mem.unit)
        val alloc = mem.hotspots.first()
        // Most allocation sits in the naive body's concatenation, which is reported with its
        // source file and a positive line.
        assertEquals("example.com/m.Concat", alloc.function)
        assertTrue(alloc.selfPct > 50 && alloc.file.endsWith("m.go") && alloc.line > 0)
        // go.mod is not a profile, and summarize answers null for it rather than throwing.
        assertEquals(null, PprofReader.summarize(dir.resolve("go.mod"), null))

        val trace = TraceParser.parse(output)
        assertTrue(trace.gcEvents.size > 3 && trace.schedTicks.isNotEmpty())
        // The trace totals are derived from its events: total stop-the-world time is their sum,
        // and peak heap is the largest heap before a collection.
        assertEquals(trace.gcEvents.sumOf { it.totalStwMs }, trace.totalStwMs, 1e-9)
        assertEquals(trace.gcEvents.maxOf { it.heapBeforeMb }, trace.peakHeapMb)
    }

    @Test
    fun `pasted govulncheck stream keeps each advisory's nearest finding, and a run answers the database's refusal`() = testApplication {
        // Builds a trace frame in module x/text at v0.3.5; empty package and function leave only
        // the module.
        val frame = { pkg: String, fn: String -> """{"module":"x/text","version":"v0.3.5","package":"$pkg","function":"$fn"}""" }
        // GO-2021-0113 has a module-only finding and a finding that reaches Parse from Tag in
        // m.go, while GO-2022-1059 has a package-only finding. Keeping each advisory's nearest
        // finding gives one reachable, one imported and none module-only.
        val output = """
            {"config":{"scanner_name":"govulncheck"}}
            {"osv":{"id":"GO-2021-0113","summary":"Out-of-bounds read","aliases":["CVE-2021-38561"]}}
            {"finding":{"osv":"GO-2021-0113","fixed_version":"v0.3.7","trace":[${frame("", "")}]}}
            {"finding":{"osv":"GO-2021-0113","fixed_version":"v0.3.7","trace":[${frame("x/text/language", "Parse")},
              {"module":"example.com/m","package":"example.com/m","function":"Tag","position":{"filename":"m.go","line":9}}]}}
            {"finding":{"osv":"GO-2022-1059","trace":[${frame("x/text/language", "")}]}}
        """.trimIndent()
        val report = post("/api/go/vuln/parse", mapOf("output" to output))
        assertEquals(listOf(1, 1, 0), listOf("reachableCount", "importedCount", "moduleOnlyCount").map { report[it].asInt() })
        val first = report["findings"].first()
        assertEquals("CVE-2021-38561", first["aliases"].single().asString())
        // The found version comes from the trace frame and the fixed version from the finding.
        assertEquals(listOf("v0.3.5", "v0.3.7"), listOf(first["foundVersion"], first["fixedVersion"]).map { it.asString() })
        assertEquals("m.go:9", first["trace"].last().let { "${it["file"].asString()}:${it["line"].asInt()}" })
        // A real scan with an empty request: the test expects a notice that the database cannot be
        // reached, and no findings.
        val run = Json.mapper.readTree(client.post("/api/go/vuln/run") { setBody("{}") }.bodyAsText())
        assertTrue("cannot be reached" in run["notice"].asString() && run["findings"].isEmpty)
    }
}
