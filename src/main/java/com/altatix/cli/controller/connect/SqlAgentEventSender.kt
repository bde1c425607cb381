/*
 * Forwards each SQL agent event to the given sink, passing the event's type alongside the whole
 * event.
 */
package com.altatix.cli.controller.connect

import app.routes.EventSink
import com.altatix.datasource.agent.SqlAgentEvent

class SqlAgentEventSender(private val sink: EventSink) {
  suspend fun send(event: SqlAgentEvent) {
    sink.send(event.type, event)
  }
}
