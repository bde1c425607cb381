package app.routes

import com.altatix.scene.script.SceneScript
import com.altatix.scenedirector.DirectorMode
import com.altatix.scenedirector.DirectorRequest
import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.chat.SceneAsk
import com.altatix.supercanvas.chat.SceneTold

/**
 * Answers a chat request by running the scene director in write mode and
 * turning its result into a [SceneTold].
 */
class SceneResponder(
    private val director: SceneAgent,
    /** The contributors whose canvas the director works on. */
    private val participants: () -> List<Contributor>,
    private val tokenCounter: suspend (String) -> Int,
) : SceneAnswerer {
    /**
     * Participants are read again on each call, so the canvas follows the current contributor
     * list.
     */
    override suspend fun respond(ask: SceneAsk, writer: SceneWriter): SceneTold {
        // The referenced cards and earlier chat turns are passed to the
        // director as context, each part only when present.
        val context =
            buildList {
                if (ask.refs.isNotEmpty()) {
                    add("The reader pointed at: ${ask.refs.joinToString()}.")
                }
                if (ask.conversation.isNotEmpty()) {
                    add(
                        "Earlier in this chat, oldest first:\n" +
                            ask.conversation.joinToString("\n") { "- $it" },
                    )
                }
            }.joinToString("\n\n")
        // Mode is always WRITE, whatever the ask holds. With neither refs nor conversation, the
        // context is the empty string.
        val request =
            DirectorRequest(
                goal = ask.goal,
                mode = DirectorMode.WRITE,
                context = context,
                model = ask.model,
                thinking = ask.thinking,
            )
        // Written scenes and scripts are forwarded to the writer as they arrive.
        val result =
            director.run(
                request = request,
                canvas = writer.canvasFor(participants()),
                tokenCounter = tokenCounter,
                onWritten = { writer.putScene(it) },
                onSpeech = { script: SceneScript -> writer.putScript(script) },
            )
        val script = result.script
        val story =
            script?.let {
                // The summary fills both the story's pairs and the reply. Answer card ids are
                // always empty here.
                BoardStory(
                    script = it,
                    answerCardIds = emptyList(),
                    pairs = result.summary,
                    model = result.view.id,
                    intake = result.why,
                )
            }
        // Without a script the story is null and the title is the empty string, but the summary,
        // problems and answer are still returned.
        return SceneTold(
            story = story,
            title = script?.title.orEmpty(),
            reply = result.summary,
            discussion = result.problems,
            answer = result.answer,
        )
    }
}
