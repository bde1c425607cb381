package app.routes

import com.altatix.cli.testpilot.ApiDocsReader
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestSignInResponse

/** SKELETON: a test project's setup, its sign-in in Chromium and its API document. */
class ProjectApi(private val store: TestProjectStore, private val docs: ApiDocsReader) {
    suspend fun getSetup(projectId: String): TestSetupResponse = TODO()
    suspend fun saveSetup(projectId: String, request: TestSetupRequest): TestSetupResponse = TODO()
    suspend fun signIn(projectId: String, target: String?): TestSignInResponse = TODO()
    suspend fun forgetSignIn(projectId: String, target: String?): TestSignInResponse = TODO()
    suspend fun checkSignIn(projectId: String, target: String?): TestSignInResponse = TODO()
    suspend fun captureToken(projectId: String, target: String?): TestSignInResponse = TODO()
    suspend fun apiDocs(projectId: String, origin: String?): Map<String, Any?> = TODO()
    suspend fun checkApiDocs(projectId: String, source: String): Map<String, Any?> = TODO()
    suspend fun documentApiDocs(projectId: String, path: String?): Map<String, Any> = TODO()
}
