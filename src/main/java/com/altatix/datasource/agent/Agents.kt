package com.altatix.datasource.agent

import app.routes.ApiException
import app.routes.ConnectionManager
import dev.langchain4j.model.chat.ChatModel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** A question about a connection's data, in words. */
data class SqlQuestion(val text: String = "")

/** One step of an answer or of an index review, sent under its [type]. */
data class SqlAgentEvent(
    val type: String,
    val text: String? = null,
    val table: String? = null,
    val columns: List<String> = emptyList(),
    val sql: String? = null,
)

/**
 * Answers a question about a connection: the tables it can see come from the database, and the
 * drafting is the model's, attached as a note.
 */
class SqlAgent(private val connections: ConnectionManager, private val model: ChatModel) {
    fun ask(id: String, question: SqlQuestion): Flow<SqlAgentEvent> {
        // Checked before the stream starts, so that it is still a plain 400.
        if (question.text.isBlank()) throw ApiException(400, "Ask a question.", "DATABASE_REQUEST")
        return flow { answer(id, question) }
    }

    private suspend fun FlowCollector<SqlAgentEvent>.answer(id: String, question: SqlQuestion) {
        val tables = try {
            connections.listObjects(id).map { listOfNotNull(it.schema, it.name).joinToString(".") }
        } catch (e: ApiException) {
            // The stream has begun: a failure is its last event.
            emit(SqlAgentEvent("failed", text = e.message))
            return
        }
        emit(SqlAgentEvent("tables", columns = tables))
        val prompt = "Write one SQL query for this question.\nTables: ${tables.joinToString(", ")}\nQuestion: ${question.text}"
        emit(SqlAgentEvent("note", text = runInterruptible(Dispatchers.IO) { model.chat(prompt) }))
        emit(SqlAgentEvent("done"))
    }
}

/**
 * Index reviews: a run reads each table's foreign keys and indexes and reports the foreign keys no
 * index leads with (each join or delete on them scans the table), with the statement that adds one.
 */
class IndexAdvisor(private val connections: ConnectionManager) {
    private class Run(val connection: String, val events: MutableSharedFlow<SqlAgentEvent>) {
        var job: Job? = null
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val runs = ConcurrentHashMap<String, Run>()

    fun startReview(id: String): Map<String, String> {
        val runId = UUID.randomUUID().toString().take(8)
        // Every event is replayed, so a client that subscribes late still sees the whole review.
        val run = Run(id, MutableSharedFlow(replay = Int.MAX_VALUE))
        runs[runId] = run
        run.job = scope.launch {
            try {
                review(id).forEach { run.events.emit(it) }
                run.events.emit(SqlAgentEvent("done"))
            } catch (e: ApiException) {
                run.events.emit(SqlAgentEvent("failed", text = e.message))
            }
        }
        return mapOf("run" to runId)
    }

    /** The run's events up to and including its last one (done, failed or stopped). */
    fun watchReviews(id: String, runId: String): Flow<SqlAgentEvent> =
        run(id, runId).events.transformWhile { emit(it); it.type !in END }

    fun stopReview(id: String, runId: String) {
        val run = run(id, runId)
        run.job?.cancel()
        if (run.events.replayCache.none { it.type in END }) run.events.tryEmit(SqlAgentEvent("stopped"))
    }

    private fun run(id: String, runId: String) =
        runs[runId]?.takeIf { it.connection == id } ?: throw ApiException(404, "There is no index review $runId on this connection.", "DATABASE_NOT_FOUND")

    private suspend fun review(id: String): List<SqlAgentEvent> = connections.withJdbc(id) { connection ->
        val tables = connection.metaData.getTables(connection.catalog, null, "%", arrayOf("TABLE")).use { rows ->
            generateSequence { if (rows.next()) rows.getString("TABLE_SCHEM") to rows.getString("TABLE_NAME") else null }.toList()
        }.filter { it.first !in setOf("pg_catalog", "information_schema") }
        tables.flatMap { (schema, table) ->
            val leading = connections.indexes(connection, schema, table).map { it.columns.first() }.toSet()
            connections.foreignKeys(connection, schema, table).filter { it.column !in leading }.map { key ->
                SqlAgentEvent(
                    "finding",
                    text = "$table.${key.column} references ${key.table} and no index starts with it.",
                    table = table,
                    columns = listOf(key.column),
                    sql = "CREATE INDEX ${table}_${key.column}_idx ON $table (${key.column})",
                )
            }
        }
    }

    private companion object {
        val END = setOf("done", "failed", "stopped")
    }
}
