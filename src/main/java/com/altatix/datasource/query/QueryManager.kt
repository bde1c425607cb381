package com.altatix.datasource.query

import app.routes.ApiException
import app.routes.ConnectionManager
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A statement to run on [connection]. Values go in [params] and are bound to its `?` marks, never
 * spliced into the text. With [autoCommit] false the query keeps its transaction open for commit
 * or rollback.
 */
data class QueryRequest(
    val connection: String = "",
    val sql: String = "",
    val params: List<Any?> = emptyList(),
    val pageSize: Int = 200,
    val autoCommit: Boolean = true,
)

/** One page of a query's rows, or the count a statement without rows [updated]. */
data class QueryPage(
    val id: String,
    val columns: List<String>,
    val rows: List<List<Any?>>,
    val updated: Int?,
    val done: Boolean,
    val elapsedMs: Long,
)

/** Open queries: each holds its own JDBC connection until it is read to the end, committed or closed. */
class QueryManager(private val connections: ConnectionManager) {
    private class Open(val connectionId: String, val connection: Connection, val statement: PreparedStatement, var rows: ResultSet?, val pageSize: Int, val autoCommit: Boolean) {
        val lock = Mutex()
    }

    private val open = ConcurrentHashMap<String, Open>()

    suspend fun create(request: QueryRequest): QueryPage {
        if (request.sql.isBlank()) throw ApiException(400, "The query is empty.", "DATABASE_REQUEST")
        val connection = connections.open(request.connection)
        val id = UUID.randomUUID().toString()
        val started = System.nanoTime()
        return try {
            val query = runInterruptible(Dispatchers.IO) {
                connection.autoCommit = request.autoCommit
                val statement = connection.prepareStatement(request.sql)
                request.params.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                val hasRows = statement.execute()
                Open(request.connection, connection, statement, if (hasRows) statement.resultSet else null, request.pageSize.coerceIn(1, 10_000), request.autoCommit)
            }
            open[id] = query
            page(id, query, started)
        } catch (e: Exception) {
            // The transaction of a failed statement is of no use to anyone: it is given up with it.
            open.remove(id)
            runCatching { if (!connection.autoCommit) connection.rollback() }
            connections.release(request.connection, connection)
            throw if (e is SQLException) ConnectionManager.databaseError(e) else e
        }
    }

    suspend fun next(id: String): QueryPage {
        val query = get(id)
        return try {
            page(id, query, System.nanoTime())
        } catch (e: SQLException) {
            throw ConnectionManager.databaseError(e)
        }
    }

    suspend fun commit(id: String): Map<String, Any?> = finish(id) { it.commit() }.let { mapOf("committed" to true) }

    suspend fun rollback(id: String): Map<String, Any?> = finish(id) { it.rollback() }.let { mapOf("rolledBack" to true) }

    suspend fun close(id: String) {
        val query = open.remove(id) ?: throw notFound(id)
        query.lock.withLock { release(query) }
    }

    private suspend fun finish(id: String, end: (Connection) -> Unit) {
        val query = get(id)
        if (query.autoCommit) throw ApiException(409, "The query ran in auto-commit: there is no transaction to end.", "DATABASE_QUERY")
        query.lock.withLock {
            try {
                runInterruptible(Dispatchers.IO) { end(query.connection) }
            } catch (e: SQLException) {
                throw ConnectionManager.databaseError(e)
            } finally {
                open.remove(id)
                release(query)
            }
        }
    }

    private suspend fun page(id: String, query: Open, started: Long): QueryPage = query.lock.withLock {
        val page = runInterruptible(Dispatchers.IO) {
            val rows = query.rows
            if (rows == null) {
                QueryPage(id, emptyList(), emptyList(), query.statement.updateCount, true, 0)
            } else {
                val count = rows.metaData.columnCount
                val columns = (1..count).map { rows.metaData.getColumnLabel(it) }
                val read = mutableListOf<List<Any?>>()
                var done = false
                while (read.size < query.pageSize) {
                    if (!rows.next()) { done = true; break }
                    read += (1..count).map { value(rows.getObject(it)) }
                }
                QueryPage(id, columns, read, null, done, 0)
            }
        }
        // A query read to its end in auto-commit has nothing left to do: its connection goes back.
        if (page.done && query.autoCommit) {
            open.remove(id)
            release(query)
        }
        page.copy(elapsedMs = (System.nanoTime() - started) / 1_000_000)
    }

    /** Values JSON can carry as they are; the rest (dates, numerics, arrays, bytes) as their text. */
    private fun value(value: Any?): Any? = when (value) {
        null, is String, is Int, is Long, is Short, is Double, is Float, is Boolean -> value
        is ByteArray -> "0x" + value.joinToString("") { "%02x".format(it) }
        is java.sql.Array -> value.toString()
        else -> value.toString()
    }

    private fun release(query: Open) {
        runCatching { query.rows?.close() }
        runCatching { query.statement.close() }
        connections.release(query.connectionId, query.connection)
    }

    private fun get(id: String) = open[id] ?: throw notFound(id)

    private fun notFound(id: String) = ApiException(404, "There is no open query $id: it was read to its end or closed.", "DATABASE_NOT_FOUND")
}
