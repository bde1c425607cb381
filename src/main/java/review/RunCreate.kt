/*
 * Passes the scenario as a Path, plus the request, to the file service's create call.
 */
package review

import java.nio.file.Path

internal class RunCreate(
    private val controller: ReviewController,
) {
    public suspend fun runCreate(scenario: String, request: String) {
        controller.fileService.create(Path.of(scenario), request)
    }
}
