package com.altatix.debugger

import app.routes.DebuggerException

/** Where the program stops on exceptions: when raised ([caught]) and when nothing handles them ([uncaught]). */
data class ExceptionBreaks(val caught: Boolean = false, val uncaught: Boolean = true)

/** A step of a paused thread, or through a recording. [dap] is the DAP request it is. */
enum class StepAction(val dap: String) {
    OVER("next"),
    INTO("stepIn"),
    OUT("stepOut"),
    CONTINUE("continue"),
    BACK("stepBack");

    companion object {
        /** Accepts the enum name or the DAP request, any case ("over", "next", "stepIn"…). */
        fun parse(text: String?): StepAction =
            entries.firstOrNull { it.name.equals(text, true) || it.dap.equals(text, true) }
                ?: throw DebuggerException(400, "Unknown step '$text': use over, into, out, continue or back.")
    }
}
