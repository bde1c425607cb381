package app.routes

import com.altatix.client.response.ReviewCanvasResponse
import io.ktor.server.routing.Route

class ReviewCanvasLambda(
  private val route: Route,
  private val appServer: AppServer,
) {

  suspend fun reviewCanvas(
    reviewKey: String,
    branch: String
  ): ReviewCanvasResponse? {
    // Any failure, including Error subclasses, yields null instead of reaching the caller.
    return try {
      val bugReview = appServer.getBugReview()
      bugReview.reviewCanvas(reviewKey, branch)
    } catch (e: Throwable) {
      null
    }
  }

}
