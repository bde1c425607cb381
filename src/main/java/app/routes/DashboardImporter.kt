package app.routes

import com.altatix.analytics.chart.CardChart
import com.altatix.analytics.dashboard.CardLayout
import com.altatix.analytics.dashboard.DashboardCard
import com.altatix.cloud.usage.UsageCard
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.DatabaseEngine

/**
 * Turns a list of [UsageCard]s into a new dashboard file. Every card becomes a [DashboardCard] with its SQL and a
 * [CardChart] spec, bound to a SQLite connection on the cloud usage database, and sized by its chart kind.
 */
class DashboardImporter(
    private val connections: ConnectionManager,
    private val dashboards: DashboardRepository,
) : CardImporter {
    /**
     * Returns the new file's id. The connection is resolved before the try, so a ServiceException
     * raised while finding or creating it is not turned into a DashboardException.
     */
    override suspend fun importCards(title: String, database: String, cards: List<UsageCard>): String {
        // Reuse a SQLite connection that already points at the database; register one only when none does.
        val connectionName = connections.listConnections()
            .firstOrNull { it.engine == DatabaseEngine.SQLITE && it.database == database }
            ?.name
            ?: connections.createConnection(
                ConnectionRequest(
                    name = "Cloud usage",
                    engine = DatabaseEngine.SQLITE.id,
                    database = database,
                ),
            ).name

        return try {
            // Cards are added one at a time after the file exists, and nothing here removes the
            // file if a later addCard throws.
            val file = dashboards.createFile(title)
            for (card in cards) {
                val dashboardCard = DashboardCard(
                    title = card.title,
                    connectionName = connectionName,
                    sql = card.sql,
                    chart = CardChart(kind = card.kind, x = card.x, y = card.y, series = card.series),
                    layout = layoutFor(card.kind),
                )
                dashboards.addCard(file.id, dashboardCard)
            }
            file.id
        } catch (exception: ServiceException) {
            // Rethrown as a dashboard failure carrying the same message.
            throw DashboardException(exception.message)
        }
    }

    /**
     * Number cards get 3x2 and table cards take the full 12 width at 5 high; any other kind,
     * including unknown strings, gets 6x4.
     */
    private fun layoutFor(kind: String): CardLayout = when (kind) {
        "number" -> CardLayout(width = 3, height = 2)
        "table" -> CardLayout(width = 12, height = 5)
        else -> CardLayout(width = 6, height = 4)
    }
}
