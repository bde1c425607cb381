package app.routes

import com.altatix.cli.testpilot.ApiDocsReader
import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.response.TestApiCall
import com.altatix.client.response.TestApiExploreResponse
import kotlinx.coroutines.flow.Flow

/** SKELETON: API explores, which call the endpoints of the app's API document over HTTP. */
class ApiExploreService(private val store: TestProjectStore, private val docs: ApiDocsReader) {
    suspend fun listApiExplores(projectId: String): List<TestApiExploreResponse> = TODO()
    suspend fun startApiExplore(projectId: String, request: TestApiExploreRequest): TestApiExploreResponse = TODO()
    suspend fun stopApiExplore(projectId: String): Unit = TODO()
    suspend fun lastApiExplore(projectId: String, target: String?): TestApiExploreResponse? = TODO()
    suspend fun getApiExplore(projectId: String, exploreId: String): TestApiExploreResponse = TODO()
    suspend fun getApiCall(projectId: String, exploreId: String, callId: String): TestApiCall = TODO()
    fun events(projectId: String): Flow<TestApiExploreResponse> = TODO()
}
