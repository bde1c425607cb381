/*
 * Imports from a scenario, then exports back to it; if the import throws, the export is skipped.
 */
package review

internal class RunSequence(
    private val controller: ReviewController,
) {
    public suspend fun runSequence(scenario: String) {
        controller.importer.importFrom(scenario)
        controller.exporter.exportTo(scenario)
    }
}
