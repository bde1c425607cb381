/*
 * Maps HTTP endpoints under /api/analytics onto the three injected repositories. Each handler
 * reads path parameters and, where needed, a request body through ResponseSender.receive, then
 * calls the repositories and sends the return value back through ResponseSender.respond. The
 * handlers keep no state of their own beyond the repositories. Question deletion is the only
 * handler that calls two repositories.
 */
package app.routes

import com.altatix.analytics.dashboard.DashboardCard
import com.altatix.analytics.dashboard.DashboardEdit
import com.altatix.analytics.dashboard.NewDashboard
import com.altatix.analytics.question.Question
import com.altatix.analytics.result.LastResult
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * Analytics routes: saved questions, dashboards that lay the questions out
 * as cards, and the last result kept for each question.
 */
class AnalyticsRoutes(
    private val questions: QuestionRepository,
    private val dashboards: DashboardRepository,
    private val results: ResultRepository,
) {
    /**
     * Nothing is served until this is called once on a Route, and each call registers every
     * endpoint below on it.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/analytics/questions") { ResponseSender.respond(call, questions.listQuestions()) }
        route.post("/api/analytics/questions") {
            // The second argument caps the body size. Every body-reading route here passes 256_000
            // except the result upload, which passes 8_000_000.
            val input = ResponseSender.receive<Question>(call, 256_000)
            ResponseSender.respond(call, questions.createQuestion(input))
        }
        route.get("/api/analytics/questions/{id}") {
            // A missing path parameter becomes an empty string rather than null, so the repository
            // always receives a non-null String id.
            ResponseSender.respond(call, questions.getQuestion(call.parameters["id"].orEmpty()))
        }
        route.put("/api/analytics/questions/{id}") {
            val input = ResponseSender.receive<Question>(call, 256_000)
            ResponseSender.respond(call, questions.updateQuestion(call.parameters["id"].orEmpty(), input))
        }
        route.delete("/api/analytics/questions/{id}") {
            val id = call.parameters["id"].orEmpty()
            // The result is removed only after deleteQuestion returns, so an exception there skips
            // both the result deletion and the response.
            questions.deleteQuestion(id)
            results.deleteResult(id)             // a deleted question leaves no result behind
            ResponseSender.respond(call, mapOf("deleted" to true))
        }

        route.get("/api/analytics/results") { ResponseSender.respond(call, results.listResults()) }
        // The result is stored under the question's id, the same key that the question delete
        // handler clears.
        route.put("/api/analytics/questions/{id}/result") {
            val id = call.parameters["id"].orEmpty()
            // Results can be large, so this route accepts a bigger body than the others.
            val result = ResponseSender.receive<LastResult>(call, 8_000_000)
            // The client gets whatever saveResult returns, wrapped under the key "kept".
            ResponseSender.respond(call, mapOf("kept" to results.saveResult(id, result)))
        }

        route.get("/api/analytics/dashboards") { ResponseSender.respond(call, dashboards.listDashboards()) }
        route.post("/api/analytics/dashboards") {
            val input = ResponseSender.receive<NewDashboard>(call, 256_000)
            // Only the title is taken from the received NewDashboard.
            ResponseSender.respond(call, dashboards.createDashboard(input.title))
        }
        route.get("/api/analytics/dashboards/{id}") {
            ResponseSender.respond(call, dashboards.getDashboard(call.parameters["id"].orEmpty()))
        }
        route.put("/api/analytics/dashboards/{id}") {
            val input = ResponseSender.receive<DashboardEdit>(call, 256_000)
            ResponseSender.respond(call, dashboards.updateDashboard(call.parameters["id"].orEmpty(), input))
        }
        route.delete("/api/analytics/dashboards/{id}") {
            // The response is the fixed map {deleted: true} whatever deleteDashboard does.
            dashboards.deleteDashboard(call.parameters["id"].orEmpty())
            ResponseSender.respond(call, mapOf("deleted" to true))
        }
        route.post("/api/analytics/dashboards/{id}/cards") {
            val input = ResponseSender.receive<DashboardCard>(call, 256_000)
            ResponseSender.respond(call, dashboards.addCard(call.parameters["id"].orEmpty(), input))
        }
        // In the card routes, "id" names the dashboard and "card" names the card within it, and
        // both go to the repository in that order.
        route.put("/api/analytics/dashboards/{id}/cards/{card}") {
            val input = ResponseSender.receive<DashboardCard>(call, 256_000)
            ResponseSender.respond(call, dashboards.updateCard(call.parameters["id"].orEmpty(), call.parameters["card"].orEmpty(), input))
        }
        route.delete("/api/analytics/dashboards/{id}/cards/{card}") {
            ResponseSender.respond(call, dashboards.deleteCard(call.parameters["id"].orEmpty(), call.parameters["card"].orEmpty()))
        }
    }
}
