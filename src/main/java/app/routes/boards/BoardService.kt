package app.routes.boards

import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest
import com.altatix.client.request.cloud.board.CloudBoardReadRequest
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import kotlinx.coroutines.flow.Flow

/**
 * Cloud boards: metric panels over a cloud provider's connections. The boards and their metrics
 * live with the provider, so every call goes to it; `root` names the project the board belongs to.
 * (A package of its own: ChatRoutes has another BoardService, the canvas chat runner.)
 */
interface BoardService {
    suspend fun listBoards(root: String): List<CloudBoard>
    suspend fun createBoard(root: String, body: CloudBoardCreateRequest): CloudBoard
    suspend fun listTemplates(connectionId: String, service: String, resources: List<String>, region: String?): List<CloudBoardTemplate>
    suspend fun readBoard(root: String, body: CloudBoardReadRequest): CloudBoardReadResponse
    suspend fun getBoard(root: String, id: String): CloudBoard
    suspend fun updateBoard(root: String, id: String, body: CloudBoardUpdateRequest): CloudBoard
    suspend fun deleteBoard(root: String, id: String): Map<String, Any?>
    suspend fun createPanel(root: String, id: String, body: CloudPanelRequest): CloudBoard
    suspend fun updatePanel(root: String, id: String, panelId: String, body: CloudPanelUpdateRequest): CloudBoard
    suspend fun deletePanel(root: String, id: String, panelId: String): CloudBoard
    suspend fun layoutBoard(root: String, id: String, body: CloudBoardLayoutRequest): CloudBoard
    suspend fun readWindow(root: String, id: String, window: String?): CloudBoardReadResponse
    /** Reads of board [id] as they change; fails with HttpStatusException when the board cannot be read. */
    fun liveFlow(root: String, id: String): Flow<CloudBoardReadResponse>
}

data class CloudBoard(val id: String, val title: String, val panels: List<CloudPanel> = emptyList())

data class CloudPanel(val id: String, val title: String, val metric: String?)

data class CloudBoardTemplate(val id: String, val title: String, val metrics: List<String>)

/** One read: a series of (time, value) points per panel over [window]. */
data class CloudBoardReadResponse(val window: String?, val series: Map<String, List<List<Number>>>)
