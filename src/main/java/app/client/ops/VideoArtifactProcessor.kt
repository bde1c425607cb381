/*
 * Builds a poster image and an animated GIF from a source file and returns whichever of them exist
 * in an Artifacts. Both methods first ask frameSource for the path passed to FfmpegRunner, and
 * return empty Artifacts if there is none. createGifArtifacts reads the source as HTML, captures
 * PNG frames and encodes them, while createPreviewArtifacts hands the source to FfmpegRunner
 * directly. FfmpegRunner errors are caught, so a failed encode gives a null entry.
 */
package app.client.ops

import com.altatix.bugreview.test.video.PrVideoPostProcessor
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VideoArtifactProcessor(
    private val frameSource: suspend () -> Path? = { TempDirProvider.findExecutable() },
) : PrVideoPostProcessor {

    override suspend fun createGifArtifacts(source: Path, outDir: Path): Artifacts {
        val framePath = frameSource() ?: return Artifacts()
        // Files.readString blocks, so it runs on the IO dispatcher, and the whole file becomes one
        // string.
        val html = withContext(Dispatchers.IO) { Files.readString(source) }
        val framesDir = outDir.resolve("frames")
        val frames = withContext(Dispatchers.IO) {
            PageScreenshotter.captureFrames(
                html,
                960,
                540,
                12,
                6500L,
                96,
                framesDir,
            )
        }
        // With no frames there is nothing to encode, and the poster index below would be out of
        // range.
        if (frames.isEmpty()) return Artifacts()
        // The frame a third of the way in serves as the poster.
        val posterPath = frames[frames.size / 3].takeIf { Files.isRegularFile(it) }
        val gifPath = outDir.resolve("pr-video.gif")
        val gifOk = runCatching {
            // frame_%03d.png is ffmpeg's numbered-image input, so only frames in framesDir named
            // with three digits are read.
            FfmpegRunner.execute(
                framePath,
                listOf(
                    "-framerate", "12",
                    "-i", framesDir.resolve("frame_%03d.png").toString(),
                    "-vf", "scale=960:-1:flags=lanczos,split[s0][s1];[s0]palettegen=max_colors=128:stats_mode=diff[p];[s1][p]paletteuse=dither=bayer:bayer_scale=3:diff_mode=rectangle",
                    "-loop", "0",
                ),
                gifPath,
            )
            // Zero-byte or oversized output counts as failure, and so does any exception.
            Files.isRegularFile(gifPath) && Files.size(gifPath) in 1..MAX_GIF_BYTES
        }.getOrDefault(false)
        return Artifacts(posterPath, gifPath.takeIf { gifOk })
    }

    override suspend fun createPreviewArtifacts(source: Path, outDir: Path): Artifacts {
        val framePath = frameSource() ?: return Artifacts()
        val posterPath = outDir.resolve("pr-video-poster.png")
        // Grab the poster at 2s; if that fails, retry from the first frame.
        runCatching {
            FfmpegRunner.execute(
                framePath,
                listOf("-ss", "2.0", "-i", source.toString(), "-frames:v", "1", "-q:v", "2"),
                posterPath,
            )
        }.recoverCatching {
            // If this attempt also throws, the error is dropped and the file check at the return
            // decides.
            FfmpegRunner.execute(
                framePath,
                listOf("-i", source.toString(), "-frames:v", "1", "-q:v", "2"),
                posterPath,
            )
        }
        val gifPath = outDir.resolve("pr-video.gif")
        val gifOk = runCatching {
            // Only the first 10 seconds are read, at 10 fps and 840 pixels wide with the aspect
            // ratio kept.
            FfmpegRunner.execute(
                framePath,
                listOf(
                    "-t", "10",
                    "-i", source.toString(),
                    "-vf", "fps=10,scale=840:-1:flags=lanczos,split[s0][s1];[s0]palettegen=max_colors=128:stats_mode=diff[p];[s1][p]paletteuse=dither=bayer:bayer_scale=3:diff_mode=rectangle",
                    "-loop", "0",
                ),
                gifPath,
            )
            Files.isRegularFile(gifPath) && Files.size(gifPath) in 1..MAX_GIF_BYTES
        }.getOrDefault(false)
        return Artifacts(
            posterPath.takeIf { Files.isRegularFile(it) },
            gifPath.takeIf { gifOk },
        )
    }

    companion object {
        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes.
         */
        private const val MAX_GIF_BYTES = 8L * 1024L * 1024L
    }
}
