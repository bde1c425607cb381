/*
 * Implements ApiSender by passing each send call to the server's apiClient.
 */
package app.routes

import com.altatix.client.apiclient.ApiClientSend

internal class ApiSendDelegate(private val target: AppServer) : ApiSender {
    override suspend fun send(send: ApiClientSend) = target.apiClient.send(send)
}
