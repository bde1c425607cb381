/*
 * Fetches a week response for a date and week number from the object returned by
 * hookService.github().
 */
package app.routes

import com.altatix.client.response.github.GitHubWeekResponse
import java.time.LocalDate

class WeekResponseLambda(private val appServer: AppServer) {
    suspend fun runWeek(date: LocalDate, week: Int): GitHubWeekResponse =
        appServer.hookService.github().fetchWeek(date, week)
}
