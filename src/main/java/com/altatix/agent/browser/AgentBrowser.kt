package com.altatix.agent.browser

import app.routes.BrowserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The browser a coding agent drives in a folder: the live page, its DevTools [endpoint] and what it showed lately. */
class AgentBrowser(val browser: BrowserSession, val endpoint: String, val history: FrameHistory?)

/** One picture of the agent's page and when it was taken. */
class RecordedFrame(val at: Long, private val bytes: ByteArray) {
    fun imageBytes(): ByteArray = bytes
}

/** The agent page's pictures of the last minutes, kept while the browser runs. */
class FrameHistory(private val capacity: Int = 600) {
    private val frames = ArrayDeque<RecordedFrame>()
    private var job: Job? = null

    fun record(scope: CoroutineScope, browser: BrowserSession) {
        job = scope.launch { browser.events().collect { add(RecordedFrame(System.currentTimeMillis(), it.jpeg())) } }
    }

    fun stop() {
        job?.cancel()
    }

    @Synchronized
    private fun add(frame: RecordedFrame) {
        if (frames.size >= capacity) frames.removeFirst()
        frames.addLast(frame)
    }

    /** The picture showing at [at]: the last one taken by then; null before the first or after now. */
    @Synchronized
    fun find(at: Long): RecordedFrame? =
        if (at > System.currentTimeMillis()) null else frames.lastOrNull { it.at <= at }
}
