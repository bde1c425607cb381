// Stand-in for the cloud providers behind cloud boards (outside servers that cannot be reached
// from here). Lists answer empty; anything that needs the provider answers 503 unavailable. It
// never makes up boards or metrics.
package stubs.boards

import app.routes.HttpStatusException
import app.routes.boards.BoardService
import app.routes.boards.CloudBoard
import app.routes.boards.CloudBoardReadResponse
import app.routes.boards.CloudBoardTemplate
import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest
import com.altatix.client.request.cloud.board.CloudBoardReadRequest
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class StandInCloudBoards : BoardService {
    override suspend fun listBoards(root: String): List<CloudBoard> = emptyList()
    override suspend fun listTemplates(connectionId: String, service: String, resources: List<String>, region: String?): List<CloudBoardTemplate> = emptyList()
    override suspend fun createBoard(root: String, body: CloudBoardCreateRequest): CloudBoard = unavailable()
    override suspend fun readBoard(root: String, body: CloudBoardReadRequest): CloudBoardReadResponse = unavailable()
    override suspend fun getBoard(root: String, id: String): CloudBoard = unavailable()
    override suspend fun updateBoard(root: String, id: String, body: CloudBoardUpdateRequest): CloudBoard = unavailable()
    override suspend fun deleteBoard(root: String, id: String): Map<String, Any?> = unavailable()
    override suspend fun createPanel(root: String, id: String, body: CloudPanelRequest): CloudBoard = unavailable()
    override suspend fun updatePanel(root: String, id: String, panelId: String, body: CloudPanelUpdateRequest): CloudBoard = unavailable()
    override suspend fun deletePanel(root: String, id: String, panelId: String): CloudBoard = unavailable()
    override suspend fun layoutBoard(root: String, id: String, body: CloudBoardLayoutRequest): CloudBoard = unavailable()
    override suspend fun readWindow(root: String, id: String, window: String?): CloudBoardReadResponse = unavailable()
    override fun liveFlow(root: String, id: String): Flow<CloudBoardReadResponse> = flow { unavailable() }

    private fun unavailable(): Nothing =
        throw HttpStatusException(503, "Cloud boards are unavailable: no cloud provider can be reached from here.")
}
