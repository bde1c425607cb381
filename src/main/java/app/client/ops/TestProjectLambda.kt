/*
 * Passes the input string to the test project client and returns its response.
 */
package app.client.ops

import com.altatix.client.response.TestProjectResponse

class TestProjectLambda(
    private val reviewController: ReviewController
) {
    suspend fun runTestProject(input: String): TestProjectResponse =
        reviewController.testProjectClient.fetchTestProject(input)
}
