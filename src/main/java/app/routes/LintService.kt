package app.routes

import com.altatix.client.request.NotebookLintRequest
import com.altatix.client.response.NotebookProblemResponse

/** Lints a Python notebook's code cells with [WarningChecks]. */
class LintService {
    fun lint(request: NotebookLintRequest): List<NotebookProblemResponse> {
        // The cells run in one interpreter, so an import in one cell is used by the next: they are
        // checked as one file and each problem is placed back in its cell.
        val starts = request.cells.runningFold(1) { line, cell -> line + cell.lines().size }
        return WarningChecks.check("notebook.py", request.cells.joinToString("\n")).map { problem ->
            val cell = starts.indexOfLast { it <= problem.line }
            NotebookProblemResponse(cell, problem.line - starts[cell] + 1, problem.column, problem.rule, problem.message)
        }
    }
}
