package app.routes

import com.altatix.diagnostic.go.GoGcEvent
import com.altatix.diagnostic.go.GoSchedTick
import com.altatix.diagnostic.go.GoTraceReport

/**
 * Reads the runtime's GODEBUG=gctrace=1 and schedtrace=N lines out of a run's output. Test
 * output interleaves with them, so each line is searched rather than matched whole.
 */
object TraceParser {
    // gc 4 @0.048s 6%: 0.094+1.6+0.002 ms clock, 0.18+1.3/0.063/0+0.005 ms cpu, 4->4->2 MB, 4 MB goal, …
    private val gc = Regex(
        """gc (\d+) @([\d.]+)s (\d+)%: ([\d.]+)\+([\d.]+)\+([\d.]+) ms clock, \S+ ms cpu, ([\d.]+)->([\d.]+)->([\d.]+) MB, ([\d.]+) MB goal""",
    )

    // SCHED 54ms: gomaxprocs=2 idleprocs=0 threads=7 spinningthreads=0 idlethreads=1 runqueue=1 [0 0]
    private val sched = Regex(
        """SCHED (\d+)ms: gomaxprocs=(\d+) idleprocs=(\d+) threads=(\d+) .*?runqueue=(\d+)(?: \[([\d ]*)\])?""",
    )

    fun parse(output: String): GoTraceReport {
        val events = mutableListOf<GoGcEvent>()
        val ticks = mutableListOf<GoSchedTick>()
        for (line in output.lineSequence()) {
            gc.find(line)?.groupValues?.let { v ->
                events += GoGcEvent(
                    cycle = v[1].toInt(),
                    atSeconds = v[2].toDouble(),
                    cpuPercent = v[3].toDouble(),
                    // The clock triple is sweep termination (STW) + concurrent mark + mark termination (STW).
                    totalStwMs = v[4].toDouble() + v[6].toDouble(),
                    concurrentMarkMs = v[5].toDouble(),
                    heapBeforeMb = v[7].toDouble(),
                    heapAfterMb = v[8].toDouble(),
                    heapLiveMb = v[9].toDouble(),
                    goalMb = v[10].toDouble(),
                )
            }
            sched.find(line)?.groupValues?.let { v ->
                // The bracket lists each P's local queue; the ready work is those plus the global queue.
                val local = v[6].split(' ').mapNotNull { it.toIntOrNull() }.sum()
                ticks += GoSchedTick(
                    atMs = v[1].toLong(),
                    gomaxprocs = v[2].toInt(),
                    idleProcs = v[3].toInt(),
                    threads = v[4].toInt(),
                    runQueue = v[5].toInt() + local,
                )
            }
        }
        return GoTraceReport(
            gcEvents = events,
            schedTicks = ticks,
            totalStwMs = events.sumOf { it.totalStwMs },
            maxStwMs = events.maxOfOrNull { it.totalStwMs } ?: 0.0,
            // The heap is largest when a cycle starts.
            peakHeapMb = events.maxOfOrNull { it.heapBeforeMb } ?: 0.0,
            maxRunQueue = ticks.maxOfOrNull { it.runQueue } ?: 0,
        )
    }
}
