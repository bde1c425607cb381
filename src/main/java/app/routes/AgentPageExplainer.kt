package app.routes

import com.altatix.ai.agent.ToolRead
import com.altatix.explainer.ExplainRequest
import com.altatix.supercanvas.chat.PageAsk
import com.altatix.supercanvas.chat.PageMade
import java.util.concurrent.atomic.AtomicInteger

/**
 * A [PageExplainer] that has the Explainer agent write a page for a [PageAsk], passing it the
 * refs the caller picks and reporting each page write through a progress callback.
 */
class AgentPageExplainer(
    private val agentProvider: () -> ExplainClient,
    private val refsProvider: () -> List<Contributor>
) : PageExplainer {
    suspend fun explain(
        ask: PageAsk,
        onRefsRead: (List<Contributor>) -> List<Contributor>,
        onToolRead: (String) -> Unit
    ): PageMade {
        // Refs are named only when the ask has some.
        val context = if (ask.refs.isEmpty()) EXPLAINER_CONTEXT
        else "$EXPLAINER_CONTEXT The reader pointed at: ${ask.refs.joinToString()}. Read these first."
        val writes = AtomicInteger(0)
        // The refs from refsProvider go through onRefsRead first, so the caller decides which of
        // them the agent gets.
        val result = agentProvider().explain(
            ExplainRequest(ask.goal, context, ask.model, ask.thinking, ask.current, ask.conversation),
            onRefsRead(refsProvider()),
            { read: ToolRead ->
                // Reports each page write as progress.
                if (read.tool == "write_page") {
                    // Counts page writes for this ask only. The first write reports "Written;
                    // checking it in a browser", the second "(1 fix)" and the third "(2 fixes)".
                    val nth = writes.incrementAndGet()
                    onToolRead(
                        if (nth == 1) "Written; checking it in a browser"
                        else "Written again (${nth - 1} fix${if (nth == 2) "" else "es"}); checking it"
                    )
                }
            }
        )
        // With no page, html is null, the title is empty and the height is 0. The page summary is
        // used only when the result's own summary is blank.
        return PageMade(
            result.page?.html,
            result.page?.title.orEmpty(),
            result.summary.ifBlank { result.page?.summary.orEmpty() },
            result.seen?.height ?: 0,
            result.problems
        )
    }

    companion object {
        /** The context line handed to the agent with every ask. */
        const val EXPLAINER_CONTEXT =
            "Asked from Explainer: the page stands by itself, filling the view."
    }
}
