package app.routes

import com.altatix.client.response.ReviewCanvasResponse
import io.ktor.server.routing.Route
import java.util.concurrent.CancellationException

class ReviewCanvasLambda(
  private val route: Route,
  private val appServer: AppServer,
) {

  suspend fun reviewCanvas(
    reviewKey: String,
    branch: String
  ): ReviewCanvasResponse? {
    // Any failure but cancellation, including Error subclasses, yields null instead of reaching the
    // caller.
    return try {
      appServer.getBugReview().reviewCanvas(reviewKey, branch)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      null
    }
  }

}
