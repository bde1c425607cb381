/*
 * Watches indexed agent events and stores an error message in a shared reference whenever an
 * "error" event arrives.
 */
package com.altatix.cli.controller.review

import com.altatix.client.response.AgentEvent
import com.altatix.client.response.ErrorEvent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

private class ErrorMessageCollector(
    private val errorMessage: Ref.ObjectRef<String>,
) : FlowCollector<Pair<Int, AgentEvent>> {
    override suspend fun emit(value: Pair<Int, AgentEvent>) {
        val event = value.second
        if (event.type == "error") {
            // Later errors overwrite earlier ones; a non-ErrorEvent event or a null error gets the
            // default text.
            errorMessage.element = (event as? ErrorEvent)?.error ?: "The agent stopped before it finished."
        }
    }
}
