package app.routes

import com.altatix.automator.spec.ScreenFrame
import kotlinx.coroutines.flow.Flow

/** A live capture of one page: its frames, while [browser] shows it. */
class Capture(val browser: BrowserSession, val frames: Flow<ScreenFrame>)

/** The demo studio's live captures of the app's pages, each in its own headless Chromium. */
class FileStore(private val newSession: () -> BrowserSession = { BrowserSession() }) {
    /** Opens [url] at [viewport] × [scale]: IllegalArgumentException for an address that is not http(s) with a host. */
    suspend fun capture(url: String, viewport: com.altatix.automator.run.Viewport, scale: Double): Capture {
        require(UrlFilter.isAllowed(url)) { "$url is not a web address." }
        val browser = newSession()
        try {
            browser.open(url, viewport, scale.coerceIn(1.0, 2.0))
        } catch (e: BrowserStartException) {
            browser.close()
            // The capture's recorder did not run: the demo routes report it as they do FFmpeg's.
            throw FfmpegException(e.message ?: "Chromium did not start.")
        }
        return Capture(browser, browser.screenFrames())
    }

    fun release(capture: Capture) = capture.browser.close()
}
