package app.routes

import com.altatix.diagnostic.go.GoBenchmarkDiff
import com.altatix.projectmodel.go.GoVulncheckParser
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Go diagnostic parsers on real go output. */
class GoDiagnosticParsersTest {
    @TempDir
    lateinit var dir: Path

    private fun go(vararg args: String, env: Map<String, String> = emptyMap()): String {
        val pb = ProcessBuilder("go", *args).directory(dir.toFile()).redirectErrorStream(true)
        pb.environment().putAll(env)
        return pb.start().inputStream.bufferedReader().readText()
    }

    private fun module(concat: String) {
        dir.resolve("go.mod").writeText("module example.com/m\n")
        dir.resolve("m.go").writeText("package m\nimport \"strings\"\nfunc Concat(n int) string {\n$concat\n}\n")
        dir.resolve("m_test.go").writeText("package m\nimport \"testing\"\nfunc BenchmarkConcat(b *testing.B) {\nfor i := 0; i < b.N; i++ { Concat(300) }\n}\n")
    }

    private val naive = "s := \"\"\nfor i := 0; i < n; i++ { s += strings.Repeat(\"x\", i%7) }\nreturn s"
    private val builder = "var b strings.Builder\nfor i := 0; i < n; i++ { b.WriteString(strings.Repeat(\"x\", i%7)) }\nreturn b.String()"

    @Test
    fun `goroutine dump clusters by state and stack, flags crowds and long waits`() {
        dir.resolve("main.go").writeText(
            "package main\nimport (\"sync\"; \"time\")\nfunc worker(ch chan int) { <-ch }\nfunc main() {\nch := make(chan int)\n" +
                "for i := 0; i < 12; i++ { go worker(ch) }\nvar mu sync.Mutex\nmu.Lock()\ngo mu.Lock()\ntime.Sleep(100 * time.Millisecond)\npanic(1)\n}\n",
        )
        val snapshot = GoroutineParser.parse(go("run", "main.go", env = mapOf("GOTRACEBACK" to "all")))
        assertEquals(14, snapshot.total)
        assertEquals(13, snapshot.blocked)
        assertEquals(1, snapshot.suspectLeaks)
        val workers = snapshot.clusters.first()
        assertEquals(listOf("chan receive", "main.worker", "main.main"), listOf(workers.state, workers.signature, workers.createdBy?.function))
        assertEquals(12, workers.goroutineIds.size)
        val lock = snapshot.clusters.single { it.category == "lock" }
        assertTrue(!lock.suspectLeak && lock.sampleFrames.first().system)

        val alone = GoroutineParser.parse("goroutine 7 [select, 15 minutes]:\nmain.loop()\n\t/src/main.go:3 +0x1f\n")
        assertEquals(15, alone.clusters.single().maxWaitMinutes)
        assertTrue(alone.clusters.single().suspectLeak)
    }

    @Test
    fun `benchmark diff of two runs compares time, bytes and allocations`() {
        module(naive)
        val before = go("test", "-run=^$", "-bench=.", "-benchmem", "-benchtime=2000x", ".")
        module(builder)
        val after = go("test", "-run=^$", "-bench=.", "-benchmem", "-benchtime=2000x", ".")
        val delta = GoBenchmarkDiff.compare(before, after).single()
        assertEquals("faster", delta.verdict, "$before\n$after")
        assertTrue(delta.allocsDeltaPct!! < 0 && delta.bytesDeltaPct!! < -50)
        assertEquals("added", GoBenchmarkDiff.compare("", after).single().verdict)
    }

    @Test
    fun `pprof profiles and gc trace of one test run are read`() {
        module(naive)
        val output = go(
            "test", "-run=^$", "-bench=.", "-benchtime=400ms", "-cpuprofile=cpu.pprof", "-memprofile=mem.pprof", ".",
            env = mapOf("GODEBUG" to "gctrace=1,schedtrace=100"),
        )
        val cpu = PprofReader.summarize(dir.resolve("cpu.pprof"), "cpu")!!
        assertEquals(listOf("samples", "cpu", "nanoseconds"), cpu.sampleTypes.map { it.type } + cpu.unit)
        assertEquals("inuse_space", PprofReader.summarize(dir.resolve("mem.pprof"), "inuse_space")!!.selectedType)
        // An unknown metric falls back to the default: alloc_space in go test's allocs profile.
        val mem = PprofReader.summarize(dir.resolve("mem.pprof"), "no-such-metric")!!
        assertEquals("alloc_space" to "bytes", mem.selectedType to mem.unit)
        val alloc = mem.hotspots.first()
        assertEquals("example.com/m.Concat", alloc.function)
        assertTrue(alloc.selfPct > 50 && alloc.file.endsWith("m.go") && alloc.line > 0)
        assertEquals(null, PprofReader.summarize(dir.resolve("go.mod"), null))

        val trace = TraceParser.parse(output)
        assertTrue(trace.gcEvents.size > 3 && trace.schedTicks.isNotEmpty())
        assertEquals(trace.gcEvents.sumOf { it.totalStwMs }, trace.totalStwMs, 1e-9)
        assertEquals(trace.gcEvents.maxOf { it.heapBeforeMb }, trace.peakHeapMb)
    }

    @Test
    fun `pasted govulncheck stream keeps each advisory's nearest finding`() {
        val frame = { pkg: String, fn: String -> """{"module":"x/text","version":"v0.3.5","package":"$pkg","function":"$fn"}""" }
        val output = """
            {"config":{"scanner_name":"govulncheck"}}
            {"osv":{"id":"GO-2021-0113","summary":"Out-of-bounds read","aliases":["CVE-2021-38561"]}}
            {"finding":{"osv":"GO-2021-0113","fixed_version":"v0.3.7","trace":[${frame("", "")}]}}
            {"finding":{"osv":"GO-2021-0113","fixed_version":"v0.3.7","trace":[${frame("x/text/language", "Parse")},
              {"module":"example.com/m","package":"example.com/m","function":"Tag","position":{"filename":"m.go","line":9}}]}}
            {"finding":{"osv":"GO-2022-1059","trace":[${frame("x/text/language", "")}]}}
        """.trimIndent()
        val report = GoVulncheckParser.parse(output)
        assertEquals(listOf(1, 1, 0), listOf(report.reachableCount, report.importedCount, report.moduleOnlyCount))
        val first = report.findings.first()
        assertEquals(listOf("CVE-2021-38561"), first.aliases)
        assertEquals("v0.3.5" to "v0.3.7", first.foundVersion to first.fixedVersion)
        assertEquals("m.go" to 9, first.trace.last().file to first.trace.last().line)
    }
}
