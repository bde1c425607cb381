/*
 * Runs ForecastTask's non-suspending forecast on Dispatchers.IO, keeping that work off the calling
 * coroutine's dispatcher.
 */
package app.routes

import com.altatix.bugreview.qa.ImpactForecast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImpactForecaster(
  private val appServer: AppServer,
) {

  suspend fun forecastImpacts(
    changedTests: List<TestEntry>
  ):ImpactForecast.Forecast {
    return withContext(Dispatchers.IO) {
      ForecastTask(appServer, changedTests).forecastImpact()
    }
  }
}
