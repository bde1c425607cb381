/*
 * Produces a short silent mp4 clip and an optional poster image from a recording, driving ffmpeg
 * in three passes: a null-output decode to read the duration, an encode through a generated
 * trim/concat filter graph, and a single-frame grab. `extract` probes the duration, plans segments
 * from detected intervals, builds the graph, then encodes. The companion object holds the pure
 * string helpers, which can be tested without running ffmpeg. Any early failure returns null; only
 * a poster failure is tolerated.
 */
package app.client.ops

import com.altatix.bugreview.test.capture.ClipInterval
import com.altatix.bugreview.test.capture.ClipPlan
import com.altatix.bugreview.test.capture.TrimmedClip
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a recording's video into a smaller, watchable mp4 clip plus a poster frame, using the
 * [StillExtractor] algorithm for segment selection. Builds a single
 * `trim`+`setpts`+`concat` filter graph from a [ClipPlan].
 */
class ClipExtractor(
    private val tempDirProvider: suspend () -> Path? = { TempDirProvider.create() },
    private val targetMs: Long = 15_000L,
) : ClipSource {
    // Returns null when the input is not a regular file, no temp directory is available, the
    // duration is unreadable or not positive, or planning yields no segments. Outputs always go to
    // fixed names inside `workDir`, so a second call overwrites the first.
    override suspend fun extract(input: Path, workDir: Path): TrimmedClip? {
        if (!Files.isRegularFile(input)) return null
        val dir = tempDirProvider() ?: return null
        val out = withContext(Dispatchers.IO) { Files.createDirectories(workDir) }

        val durationMs = probeDuration(dir, input, out) ?: return null
        if (durationMs <= 0) return null

        // A failed still extraction leaves no intervals rather than aborting the clip.
        val intervals =
            runCatching {
                StillExtractor
                    .extract(dir, input, durationMs)
                    .map { ClipInterval(startMs = it.fromMs, endMs = it.toMs) }
            }.getOrDefault(emptyList())

        // With an empty interval list the planner still receives the total and target durations,
        // so a clip may still be produced.
        val plan = SegmentPlanner.plan(intervals, totalMs = durationMs, targetMs = targetMs)
        if (plan.segments.isEmpty()) return null // nothing usable in the video

        val clip = out.resolve("clip.mp4")
        val graph = buildFilterGraph(plan)
        // This encode is not wrapped, so whatever `FfmpegRunner.run` throws reaches the caller;
        // audio is dropped with `-an` because the graph only emits video.
        FfmpegRunner.run(
            dir,
            listOf(
                "-i",
                input.toString(),
                "-filter_complex",
                graph,
                "-map",
                "[v]",
                "-an",
                "-c:v",
                "libx264",
                "-preset",
                "fast",
                "-crf",
                "22",
                "-pix_fmt",
                "yuv420p",
                "-movflags",
                "+faststart",
            ),
            clip,
        )

        val poster = out.resolve("poster.png")
        // Any throwable or a missing output file leaves the clip valid but with a null poster.
        val posterOk =
            try {
                FfmpegRunner.run(
                    dir,
                    listOf(
                        "-ss",
                        formatSeconds(plan.posterAtMs),
                        "-i",
                        input.toString(),
                        "-frames:v",
                        "1",
                        "-vf",
                        "scale='min(1280,iw)':'-2'",
                    ),
                    poster,
                )
                Files.isRegularFile(poster)
            } catch (_: Throwable) {
                false
            }
        return TrimmedClip(clip = clip, poster = if (posterOk) poster else null, totalMs = plan.totalMs)
    }

    // Decodes the whole input to the null muxer and parses the log; a throwing run or a log with
    // no duration gives null.
    private suspend fun probeDuration(
        dir: Path,
        input: Path,
        scratch: Path,
    ): Long? = parseDurationMs(
        runCatching {
            FfmpegRunner.runExpectingNonZero(dir, listOf("-i", input.toString(), "-f", "null", "-"), scratch)
        }.getOrNull() ?: return null,
    )

    /** ffmpeg filter-graph construction and duration parsing. */
    companion object {
        // Captures hours, minutes and seconds with an optional fraction, for example "Duration:
        // 00:01:02.345".
        private val durationPattern = Regex("""Duration:\s*(\d+):(\d+):(\d+(?:\.\d+)?)""")

        /**
         * Builds a `-filter_complex` graph that pulls only the planned segments and concatenates them.
         *
         * Single segment → one `trim`. Multiple → per-segment `trim` + `setpts=PTS-STARTPTS` into
         * `[s0]…[sN]`, then `[s0]…[sN]concat=n=N:v=1:a=0`, plus a `scale` `[v]`. Run with `-map [v]`.
         */
        fun buildFilterGraph(plan: ClipPlan): String {
            // For segments 1000–3000 and 5000–6500 ms the result is
            // `[0:v]trim=start=1.000:end=3.000,setpts=PTS-STARTPTS[s0];[0:v]trim=start=5.000:end=6.500,setpts=PTS-STARTPTS[s1];[s0][s1]concat=n=2:v=1:a=0,scale…[v]`.
            val segments = plan.segments
            require(segments.isNotEmpty()) { "ClipPlan must contain at least one segment." }
            // Caps the width at 1280 without upscaling; `-2` keeps the aspect ratio with an even
            // height, which yuv420p encoding needs.
            val scale = "scale='min(1280,iw)':'-2'"

            if (segments.size == 1) {
                val seg = segments.single()
                return "[0:v]trim=start=${formatSeconds(seg.startMs)}:end=${formatSeconds(seg.endMs)}," +
                    "setpts=PTS-STARTPTS,$scale[v]"
            }

            val parts =
                segments.mapIndexed { i, seg ->
                    val label = segmentLabel(i)
                    "[0:v]trim=start=${formatSeconds(seg.startMs)}:end=${formatSeconds(seg.endMs)}," +
                        "setpts=PTS-STARTPTS$label"
                }
            // Labels must appear in the same order as the parts, since concat joins its inputs in
            // that order.
            val joined = segments.indices.joinToString("") { segmentLabel(it) }
            return parts.joinToString(";") +
                ";$joined" +
                "concat=n=${segments.size}:v=1:a=0,$scale[v]"
        }

        /**
         * Parses an ffmpeg "Duration: HH:MM:SS(.ff)" line into milliseconds (rounded), or null if no
         * duration is present.
         */
        fun parseDurationMs(output: String): Long? {
            val match = durationPattern.find(output) ?: return null
            val hh = match.groupValues[1].toLongOrNull() ?: return null
            val mm = match.groupValues[2].toLongOrNull() ?: return null
            val ss = match.groupValues[3].toDoubleOrNull() ?: return null
            // For "00:01:02.345": 0·3600 + 1·60 + 2.345 = 62.345 s, giving 62345 ms.
            val totalSeconds = hh * 3600 + mm * 60 + ss
            return (totalSeconds * 1000.0).roundToLong()
        }

        // `Locale.ROOT` forces a dot decimal separator so ffmpeg can parse the value; 1500 ms
        // becomes "1.500".
        private fun formatSeconds(ms: Long): String = "%.3f".format(Locale.ROOT, ms / 1000.0)

        private fun segmentLabel(index: Int): String = "[s$index]"
    }
}
