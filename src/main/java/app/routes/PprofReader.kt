package app.routes

import com.altatix.profiler.golang.PprofHotspot
import com.altatix.profiler.golang.PprofSampleType
import com.altatix.profiler.golang.PprofSummary
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream

/** Reads a pprof file (gzipped protobuf, google/pprof's profile.proto) by hand: the few messages needed. */
object PprofReader {
    /** Functions listed, hottest own cost first, as `go tool pprof -top` orders them. */
    private const val HOTSPOTS = 20

    /** Summarizes [path] for sample type [metric], else the profile's default as `go tool pprof` picks it; null if no profile. */
    fun summarize(path: Path, metric: String?): PprofSummary? = runCatching {
        val raw = Files.readAllBytes(path)
        val gzipped = raw.size > 2 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte()
        summarize(Proto(if (gzipped) GZIPInputStream(raw.inputStream()).use { it.readBytes() } else raw).read(), metric)
    }.getOrNull()

    private fun summarize(profile: Fields, metric: String?): PprofSummary? {
        // Fields of Profile: 1 sample_type, 2 sample, 4 location, 5 function, 6 string_table, 14 default_sample_type.
        val strings = profile.all(6).map { (it as Proto).text() }
        fun str(i: Long) = strings.getOrElse(i.toInt()) { "" }
        val types = profile.messages(1).map { str(it.long(1)) to str(it.long(2)) }
        if (types.isEmpty()) return null
        val samples = profile.messages(2).map { it.longs(1) to it.longs(2) }
        // Location id → (function id, line) of each Line, innermost inlined call first.
        val locations = profile.messages(4).associate { loc -> loc.long(1) to loc.messages(4).map { it.long(1) to it.long(2) } }
        val functions = profile.messages(5).associate { it.long(1) to it }
        val defaultType = str(profile.long(14))
        val index = types.indexOfFirst { it.first == metric }.takeIf { it >= 0 }
            ?: types.indexOfFirst { it.first == defaultType && defaultType.isNotEmpty() }.takeIf { it >= 0 }
            ?: types.lastIndex
        val self = HashMap<Long, Long>()
        val cum = HashMap<Long, Long>()
        // Go leaves start_line unset before 1.20: a line seen in a sample stands in for it.
        val seenLine = HashMap<Long, Long>()
        for ((locs, values) in samples) {
            val value = values.getOrElse(index) { 0L }
            val stack = locs.flatMap { locations[it].orEmpty() }
            stack.firstOrNull()?.let { self.merge(it.first, value, Long::plus) }
            stack.forEach { seenLine.putIfAbsent(it.first, it.second) }
            // Recursion puts a function on a stack twice; it is charged once per sample.
            stack.map { it.first }.toSet().forEach { cum.merge(it, value, Long::plus) }
        }
        val totals = types.indices.map { i -> samples.sumOf { it.second.getOrElse(i) { 0L } } }
        val total = totals[index]
        fun pct(v: Long) = if (total == 0L) 0.0 else v * 100.0 / total
        val hotspots = cum.keys
            .sortedWith(compareByDescending<Long> { self[it] ?: 0L }.thenByDescending { cum[it] })
            .take(HOTSPOTS)
            .map { id ->
                // Fields of Function: 2 name, 4 filename, 5 start_line.
                val f = functions[id]
                val line = f?.long(5)?.takeIf { it > 0 } ?: seenLine[id] ?: 0L
                val s = self[id] ?: 0L
                val c = cum.getValue(id)
                PprofHotspot(f?.let { str(it.long(2)) } ?: "?", f?.let { str(it.long(4)) }.orEmpty(), line, s, c, pct(s), pct(c))
            }
        return PprofSummary(
            sampleTypes = types.mapIndexed { i, t -> PprofSampleType(t.first, t.second, totals[i]) },
            selectedType = types[index].first,
            unit = types[index].second,
            total = total,
            hotspots = hotspots,
        )
    }

    /** A message's fields: a varint as Long, a length-delimited value as a [Proto]. */
    private class Fields(val list: List<Pair<Int, Any>>) {
        fun all(n: Int) = list.filter { it.first == n }.map { it.second }
        fun long(n: Int) = all(n).firstOrNull() as? Long ?: 0L
        fun messages(n: Int) = all(n).map { (it as Proto).read() }

        fun longs(n: Int) = all(n).flatMap { v -> if (v is Proto) v.packed() else listOf(v as Long) }
    }

    /** The protobuf wire format over [data] from [start] to [end]; each read starts over. */
    private class Proto(private val data: ByteArray, private val start: Int = 0, private val end: Int = data.size) {
        private var pos = start

        fun read(): Fields {
            pos = start
            val fields = mutableListOf<Pair<Int, Any>>()
            while (pos < end) {
                val key = varint()
                val field = (key ushr 3).toInt()
                when ((key and 7).toInt()) {
                    0 -> fields += field to varint()
                    1 -> pos += 8
                    2 -> {
                        val n = varint().toInt()
                        fields += field to Proto(data, pos, pos + n)
                        pos += n
                    }
                    5 -> pos += 4
                    else -> error("Unsupported protobuf wire type ${key and 7}")
                }
            }
            return Fields(fields)
        }

        fun packed(): List<Long> {
            pos = start
            return buildList { while (pos < end) add(varint()) }
        }

        fun text() = String(data, start, end - start, Charsets.UTF_8)

        private fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = data[pos++].toInt()
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }
    }
}
