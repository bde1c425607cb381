package app.routes

import com.altatix.bugreview.qa.ImpactForecast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ForecastLambda(
  private val appServer: AppServer,
) {

  suspend fun forecastImpacts(
    changedTests: List<TestEntry>
  ):ImpactForecast.Forecast {
    // forecastImpact is not suspending, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
      ForecastTaskLambda(appServer, changedTests).forecastImpact()
    }
  }
}
