package app.client.ops

import com.altatix.bugreview.qa.ImpactForecast
import com.altatix.codereview.context.ChangedSymbol
import com.altatix.workspace.TestFinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ForecastJob(
    private val controller: ReviewController,
) {
    /** Forecasts the impact of [changes] on the IO dispatcher. */
    suspend fun forecastImpact(changes: List<ReviewItem>): ImpactForecast.Forecast =
        withContext(Dispatchers.IO) {
            // collectForecast is not suspending, so it runs on the IO dispatcher instead of the
            // caller's thread.
            ImpactForecastTask(controller, changes).collectForecast()
        }

    /**
     * Runs one impact-forecast pass. It uses the client to find references,
     * and uses [TestFinder] to list matching tests for each changed symbol.
     */
    private class ImpactForecastTask(
        private val controller: ReviewController,
        private val changes: List<ReviewItem>,
    ) {
        fun collectForecast(): ImpactForecast.Forecast {
            val client = controller.workspaceManager.client()
            val finder = TestFinder(client)
            return ImpactForecast(client::findReferences, { symbol ->
                findTestsFor(finder, symbol)
            }).forecast(ChangeAnalyzer(client).changedSymbols(changes))
        }

        /** Finds tests named after or mentioning the symbol's file stem or symbol name. */
        private fun findTestsFor(
            finder: TestFinder,
            symbol: ChangedSymbol,
        ): List<String> {
            // For "src/Foo.kt" the stem is "Foo". Names under 4 characters are dropped. distinct
            // stops a search running twice when the stem equals the symbol name.
            val names =
                listOf(
                    symbol.file.substringAfterLast('/').substringBefore('.'),
                    symbol.name,
                ).filter { it.length >= 4 }.distinct()
            val found = finder.search(names, 4, 2)
            // Results follow the order of names. A name with no match adds nothing, and repeated
            // paths appear once.
            return names
                .flatMap { name ->
                    found[name]?.let { match ->
                        match.named + match.mentioning.map { it.file }
                    } ?: emptyList()
                }.distinct()
        }
    }
}
