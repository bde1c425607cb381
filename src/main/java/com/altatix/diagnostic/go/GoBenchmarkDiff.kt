package com.altatix.diagnostic.go

import kotlin.math.abs

/** One benchmark in two `go test -bench` runs; a null side is a benchmark or metric the run lacks. */
data class GoBenchmarkDelta(
    val name: String,
    val beforeNs: Double?,
    val afterNs: Double?,
    val nsDeltaPct: Double?,
    val beforeBytes: Double?,
    val afterBytes: Double?,
    val bytesDeltaPct: Double?,
    val beforeAllocs: Double?,
    val afterAllocs: Double?,
    val allocsDeltaPct: Double?,
    val verdict: String,
)

/** Lines up two `go test -bench` outputs benchmark by benchmark, as benchstat does. */
object GoBenchmarkDiff {
    /** One run's timings wander by a few percent, so a smaller change in ns/op reads as unchanged. */
    private const val NOISE_PCT = 5.0

    // BenchmarkJoin-2   2000   10360 ns/op   4848 B/op   173 allocs/op
    private val line = Regex("""^(Benchmark\S+)\s+\d+\s+(.*)$""")
    private val metric = Regex("""([\d.]+) (ns/op|B/op|allocs/op)""")

    fun compare(before: String, after: String): List<GoBenchmarkDelta> {
        val old = read(before)
        val new = read(after)
        // The first run's order, then benchmarks only the second has.
        return (old.keys + new.keys).map { name ->
            val a = old[name].orEmpty()
            val b = new[name].orEmpty()
            fun pct(unit: String): Double? {
                val x = a[unit] ?: return null
                val y = b[unit] ?: return null
                return if (x == 0.0) null else (y - x) / x * 100.0
            }
            val ns = pct("ns/op")
            GoBenchmarkDelta(
                name, a["ns/op"], b["ns/op"], ns, a["B/op"], b["B/op"], pct("B/op"), a["allocs/op"], b["allocs/op"], pct("allocs/op"),
                verdict = when {
                    name !in old -> "added"
                    name !in new -> "removed"
                    ns == null || abs(ns) < NOISE_PCT -> "unchanged"
                    ns < 0 -> "faster"
                    else -> "slower"
                },
            )
        }
    }

    /** Benchmark → unit → value; the lines of a benchmark run with -count=N are averaged. */
    private fun read(output: String): Map<String, Map<String, Double>> {
        val values = LinkedHashMap<String, MutableMap<String, MutableList<Double>>>()
        for (text in output.lines()) {
            val m = line.find(text.trim()) ?: continue
            val units = values.getOrPut(m.groupValues[1]) { HashMap() }
            metric.findAll(m.groupValues[2]).forEach { units.getOrPut(it.groupValues[2]) { mutableListOf() } += it.groupValues[1].toDouble() }
        }
        return values.mapValues { (_, units) -> units.mapValues { it.value.average() } }
    }
}
