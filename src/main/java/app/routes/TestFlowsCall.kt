package app.routes

import java.nio.file.Path

/** Lists the test flows for the given path. */
class TestFlowsCall(private val tools: FindBugsTools, private val path: Path) {
    /**
     * Delegates to tools.runner.listTests; exceptions propagate to the caller unmapped.
     */
    suspend fun runTestFlows(): List<TestFlow> = tools.runner.listTests(path)
}
