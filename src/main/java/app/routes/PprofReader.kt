package app.routes

import com.altatix.profiler.golang.PprofHotspot
import com.altatix.profiler.golang.PprofSampleType
import com.altatix.profiler.golang.PprofSummary
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream

/**
 * Reads a pprof file (gzipped protobuf in the layout of google/pprof's profile.proto, as
 * `go test -cpuprofile`/`-memprofile` and net/http/pprof write it) into its sample types and the
 * functions that cost the most. The handful of messages needed are decoded by hand.
 */
object PprofReader {
    /** Functions listed, hottest first. */
    private const val HOTSPOTS = 20

    private class Function(val name: String, val file: String, val startLine: Long)

    /**
     * Summarizes [path] for the sample type named [metric] ("cpu", "inuse_space", …); an unknown or
     * absent one falls back to the profile's default type, as `go tool pprof` does. Null when the
     * file is not a profile.
     */
    fun summarize(path: Path, metric: String?): PprofSummary? {
        val bytes = runCatching { Files.readAllBytes(path) }.getOrNull() ?: return null
        return runCatching { summarize(bytes, metric) }.getOrNull()
    }

    private fun summarize(raw: ByteArray, metric: String?): PprofSummary? {
        val data = if (raw.size > 2 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte()) {
            GZIPInputStream(ByteArrayInputStream(raw)).use { it.readBytes() }
        } else {
            raw
        }
        val strings = mutableListOf<String>()
        val types = mutableListOf<Pair<Long, Long>>()
        val samples = mutableListOf<Pair<List<Long>, List<Long>>>()
        // Location id → (function id, line), innermost (inlined) first.
        val locations = HashMap<Long, List<Pair<Long, Long>>>()
        val functions = HashMap<Long, Triple<Long, Long, Long>>()
        var defaultType = 0L
        Proto(data).fields { field, _, r ->
            when (field) {
                1 -> {
                    var type = 0L
                    var unit = 0L
                    r.message().fields { f, _, v -> if (f == 1) type = v.varint() else if (f == 2) unit = v.varint() else v.skip() }
                    types += type to unit
                }
                2 -> {
                    val locs = mutableListOf<Long>()
                    val values = mutableListOf<Long>()
                    r.message().fields { f, w, v -> if (f == 1) v.repeated(w, locs) else if (f == 2) v.repeated(w, values) else v.skip() }
                    samples += locs to values
                }
                4 -> {
                    var id = 0L
                    val fns = mutableListOf<Pair<Long, Long>>()
                    r.message().fields { f, _, v ->
                        when (f) {
                            1 -> id = v.varint()
                            4 -> {
                                var fn = 0L
                                var line = 0L
                                v.message().fields { lf, _, lv -> if (lf == 1) fn = lv.varint() else if (lf == 2) line = lv.varint() else lv.skip() }
                                fns += fn to line
                            }
                            else -> v.skip()
                        }
                    }
                    locations[id] = fns
                }
                5 -> {
                    var id = 0L
                    var name = 0L
                    var file = 0L
                    var start = 0L
                    r.message().fields { f, _, v ->
                        when (f) {
                            1 -> id = v.varint()
                            2 -> name = v.varint()
                            4 -> file = v.varint()
                            5 -> start = v.varint()
                            else -> v.skip()
                        }
                    }
                    functions[id] = Triple(name, file, start)
                }
                6 -> strings += String(r.bytes(), Charsets.UTF_8)
                14 -> defaultType = r.varint()
                else -> r.skip()
            }
        }
        if (types.isEmpty()) return null
        fun str(i: Long) = strings.getOrElse(i.toInt()) { "" }

        val names = types.map { str(it.first) }
        val index = names.indexOf(metric).takeIf { it >= 0 }
            ?: names.indexOf(str(defaultType)).takeIf { defaultType != 0L && it >= 0 }
            ?: (names.size - 1)
        val fn = functions.mapValues { (_, v) -> Function(str(v.first), str(v.second), v.third) }
        val self = HashMap<Long, Long>()
        val cum = HashMap<Long, Long>()
        // Go leaves start_line unset before 1.20: a line seen in a sample stands in for it.
        val seenLine = HashMap<Long, Long>()
        var total = 0L
        for ((locs, values) in samples) {
            val value = values.getOrElse(index) { 0L }
            total += value
            val stack = locs.flatMap { locations[it].orEmpty() }
            stack.firstOrNull()?.let { self.merge(it.first, value, Long::plus) }
            stack.forEach { seenLine.putIfAbsent(it.first, it.second) }
            // Recursion puts a function on a stack twice; it is charged once per sample.
            stack.map { it.first }.toSet().forEach { cum.merge(it, value, Long::plus) }
        }
        fun pct(v: Long) = if (total == 0L) 0.0 else v * 100.0 / total
        val hotspots = cum.keys
            .sortedWith(compareByDescending<Long> { self[it] ?: 0L }.thenByDescending { cum[it] })
            .take(HOTSPOTS)
            .map { id ->
                val f = fn[id]
                val s = self[id] ?: 0L
                val c = cum[id] ?: 0L
                val line = f?.startLine?.takeIf { it > 0 } ?: seenLine[id] ?: 0L
                PprofHotspot(f?.name ?: "?", f?.file.orEmpty(), line, s, c, pct(s), pct(c))
            }
        val totals = types.indices.map { i -> samples.sumOf { it.second.getOrElse(i) { 0L } } }
        return PprofSummary(
            sampleTypes = types.mapIndexed { i, t -> PprofSampleType(str(t.first), str(t.second), totals[i]) },
            selectedType = names[index],
            unit = str(types[index].second),
            total = total,
            hotspots = hotspots,
        )
    }

    /** A protobuf wire-format reader over [data] from [pos] to [end]. */
    private class Proto(private val data: ByteArray, private var pos: Int = 0, private val end: Int = data.size) {
        private var wire = 0

        /** Calls [visit] with each field's number and wire type; it must read or skip the value. */
        fun fields(visit: (Int, Int, Proto) -> Unit) {
            while (pos < end) {
                val key = varint()
                wire = (key and 7).toInt()
                visit((key ushr 3).toInt(), wire, this)
            }
        }

        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = data[pos++].toInt()
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }

        fun bytes(): ByteArray {
            val n = varint().toInt()
            return data.copyOfRange(pos, pos + n).also { pos += n }
        }

        fun message(): Proto {
            val n = varint().toInt()
            return Proto(data, pos, pos + n).also { pos += n }
        }

        /** A repeated integer, packed (wire type 2) or one value per field. */
        fun repeated(wireType: Int, into: MutableList<Long>) {
            if (wireType != 2) {
                into += varint()
                return
            }
            val packed = message()
            while (packed.pos < packed.end) into += packed.varint()
        }

        fun skip() {
            when (wire) {
                0 -> varint()
                1 -> pos += 8
                2 -> {
                    // Read the length first: `pos += varint()` would add it to the old position.
                    val n = varint().toInt()
                    pos += n
                }
                5 -> pos += 4
                else -> throw IllegalStateException("Unsupported protobuf wire type $wire")
            }
        }
    }
}
