/*
 * Mirror of RunCreate: passes the scenario as a Path, plus the request, to the file service's
 * remove call.
 */
package review

import java.nio.file.Path

internal class RunRemove(
    private val controller: ReviewController,
) {
    public suspend fun runRemove(scenario: String, request: String) {
        controller.fileService.remove(Path.of(scenario), request)
    }
}
