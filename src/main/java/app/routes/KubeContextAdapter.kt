/*
 * Delegates Kube context lookups to the client, reporting messages only for HTTP status failures.
 */
package app.routes

import com.altatix.client.response.kube.KubeContextResponse

internal class KubeContextAdapter(private val client: KubeApi) : KubeContextProvider {
    override suspend fun kubeContexts(): List<KubeContextResponse> = client.kubeContexts()

    /**
     * Other exceptions yield null.
     */
    override fun errorMessage(e: Exception): String? = (e as? HttpStatusException)?.message
}
