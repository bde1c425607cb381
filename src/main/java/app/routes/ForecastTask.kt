/*
 * Forecasts the impact of changed tests: ChangeAnalyzer works out the changes, and ImpactForecast
 * maps each changed symbol to related tests through a TestFinder search.
 */
package app.routes

import com.altatix.bugreview.qa.ImpactForecast
import com.altatix.codereview.context.ChangedSymbol
import com.altatix.workspace.TestFinder

class ForecastTask(
  private val appServer: AppServer,
  private val changedTests: List<TestEntry>
) {

  fun forecastImpact():ImpactForecast.Forecast {
    val client = appServer.getWorkspaceManager().client()
    val testFinder = TestFinder(client)
    val forecaster = ImpactForecast(
      { name -> client.c(name) },
      { symbol -> symbolTests(testFinder, symbol) },
    )
    val changes = ChangeAnalyzer(client).analyze(changedTests)
    return forecaster.forecast(changes)
  }

  private fun symbolTests(
    finder: TestFinder,
    symbol: ChangedSymbol
  ): List<String> {
    // search by the declaring file's base name and the symbol name
    val fileStem = symbol.file.substringAfterLast('/').substringBefore('.')
    // Keywords shorter than four characters are dropped, so file src/Util.kt with symbol foo
    // searches only Util.
    val keywords = listOf(fileStem, symbol.name)
      .filter { it.length >= 4 }
      .distinct()
    val found = finder.search(keywords, 4, 2)
    // Output follows keyword order, with named tests before mentioning files and duplicates
    // removed.
    return keywords.flatMap { keyword ->
      found[keyword]?.let { result ->
        result.named + result.mentioning.map { it.file }
      } ?: emptyList()
    }.distinct()
  }

}
