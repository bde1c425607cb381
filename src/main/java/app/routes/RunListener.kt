package app.routes

import com.altatix.findbugs.step.FlowStep

/** What a run tells as it goes: each step, notes, progress, and its end. */
interface RunListener {
    suspend fun onStep(number: String, glyph: String, label: String)

    suspend fun onNote(text: String)

    suspend fun onProgress(label: String?, step: Int)

    suspend fun onSteps(steps: List<FlowStep>)

    suspend fun onDone(message: String)

    /** A quiet listener is told only the end. */
    fun isQuiet(): Boolean
}
