package com.altatix.diagnostic.go

import kotlin.math.abs

/** One benchmark in two `go test -bench` runs; a null side is a benchmark the run lacks. */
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
    /** faster, slower, unchanged (within [GoBenchmarkDiff.NOISE_PCT]), added or removed. */
    val verdict: String,
)

/** Compares two `go test -bench` outputs benchmark by benchmark, the way benchstat lines them up. */
object GoBenchmarkDiff {
    /** A single run's timings wander by a few percent, so smaller time changes read as unchanged. */
    const val NOISE_PCT = 5.0

    // BenchmarkJoin-2   2000   10360 ns/op   4848 B/op   173 allocs/op
    private val line = Regex("""^(Benchmark\S+)\s+\d+\s+(.*)$""")
    private val metric = Regex("""([\d.]+) (ns/op|B/op|allocs/op)""")

    private class Runs {
        val ns = mutableListOf<Double>()
        val bytes = mutableListOf<Double>()
        val allocs = mutableListOf<Double>()
    }

    fun compare(before: String, after: String): List<GoBenchmarkDelta> {
        val old = read(before)
        val new = read(after)
        // Benchmarks keep the order of the first run, and those only in the second follow.
        return (old.keys + new.keys).map { name ->
            val a = old[name]
            val b = new[name]
            val ns = pct(a?.ns, b?.ns)
            GoBenchmarkDelta(
                name = name,
                beforeNs = mean(a?.ns), afterNs = mean(b?.ns), nsDeltaPct = ns,
                beforeBytes = mean(a?.bytes), afterBytes = mean(b?.bytes), bytesDeltaPct = pct(a?.bytes, b?.bytes),
                beforeAllocs = mean(a?.allocs), afterAllocs = mean(b?.allocs), allocsDeltaPct = pct(a?.allocs, b?.allocs),
                verdict = when {
                    a == null -> "added"
                    b == null -> "removed"
                    ns == null || abs(ns) < NOISE_PCT -> "unchanged"
                    ns < 0 -> "faster"
                    else -> "slower"
                },
            )
        }
    }

    /** Repeated lines of one benchmark (-count=N) are averaged. */
    private fun read(output: String): Map<String, Runs> {
        val runs = LinkedHashMap<String, Runs>()
        for (text in output.lineSequence()) {
            val m = line.find(text.trim()) ?: continue
            val r = runs.getOrPut(m.groupValues[1]) { Runs() }
            metric.findAll(m.groupValues[2]).forEach {
                val v = it.groupValues[1].toDoubleOrNull() ?: return@forEach
                when (it.groupValues[2]) {
                    "ns/op" -> r.ns += v
                    "B/op" -> r.bytes += v
                    else -> r.allocs += v
                }
            }
        }
        return runs
    }

    private fun mean(values: List<Double>?): Double? = values?.takeIf { it.isNotEmpty() }?.average()

    private fun pct(before: List<Double>?, after: List<Double>?): Double? {
        val a = mean(before) ?: return null
        val b = mean(after) ?: return null
        return if (a == 0.0) null else (b - a) / a * 100.0
    }
}
