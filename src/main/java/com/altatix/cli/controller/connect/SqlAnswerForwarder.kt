package com.altatix.cli.controller.connect

import app.routes.EventSink
import com.altatix.datasource.agent.SqlQuestion

/**
 * Asks the SQL agent the question and forwards every agent event to the sink.
 */
class SqlAnswerForwarder(private val controller: DataSourceController, private val connectionId: String, private val question: SqlQuestion) {
  suspend fun forwardTo(sink: EventSink) {
    // Each agent event is wrapped in a new SqlAgentEventSender and published to the same sink.
    controller.agent.ask(connectionId, question).collect { event -> SqlAgentEventSender(sink).send(event) }
  }
}
