/*
 * Implements NeedRunner by building a new DemoNeedExecutor on each call, over the server's
 * bazelEvents cast to RunRepository, and returning that executor's NeedRun.
 */
package app.routes

import com.altatix.client.request.DemoNeed
import com.altatix.demo.needs.NeedRun

import java.nio.file.Path

class DemoRunnerAdapter(private val appServer: AppServer) : NeedRunner {
    override suspend fun runDemoNeed(
        need: DemoNeed,
        path: Path,
        function: suspend () -> Boolean,
    ): NeedRun {
        return DemoNeedExecutor(appServer.bazelEvents as RunRepository)
            .runNeed(need, path, function)
    }
}
