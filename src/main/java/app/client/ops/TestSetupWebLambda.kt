/*
 * Fetches the test setup for the input and keeps only its web field.
 */
package app.client.ops

class TestSetupWebLambda(
    private val reviewController: ReviewController
) {
    suspend fun runTestSetupWeb(input: String): String =
        reviewController.testSetupClient.fetchTestSetup(input).web
}
