package com.altatix.cli.controller.connect

import app.routes.EventSink
import com.altatix.datasource.agent.SqlQuestion

/**
 * Asks the SQL agent the question and forwards every agent event to the sink.
 */
class QueryEventsLambda(private val controller: DataSourceController, private val query: String, private val question: SqlQuestion) {
  suspend fun invokeWith(sink: EventSink) {
    // Each agent event is wrapped in a new QueryEventLambda and published to the same sink.
    controller.agent.ask(query, question).collect { event -> QueryEventLambda(sink).invokeWith(event) }
  }
}
