package app.routes

// Placeholders for Go part B (branch issue9-gob), only so this branch compiles; the lead deletes
// the GoPartBPlaceholders*.kt files at merge.
import com.altatix.diagnostic.go.GoGoroutineSnapshot
import com.altatix.diagnostic.go.GoTraceReport
import com.altatix.profiler.golang.PprofSummary
import io.ktor.server.routing.RoutingContext
import java.nio.file.Path

object GoroutineParser { fun parse(dump: String): GoGoroutineSnapshot = TODO("Go part B") }
object TraceParser { fun parse(output: String): GoTraceReport = TODO("Go part B") }
object PprofReader { fun summarize(path: Path, metric: String?): PprofSummary? = TODO("Go part B") }
class BenchmarkDiffHandler { suspend fun handleBenchmarkDiff(context: RoutingContext): Unit = TODO("Go part B") }
