/*
 * Implements TunnelProvider by getting the server's token store again on each call and delegating
 * host listing and tunnel opening to it. Only HttpStatusException4 is turned into TunnelFailure.
 */
package app.routes

import com.altatix.datasource.tunnel.TunnelHost

class TunnelService(private val server: AppServer) : TunnelProvider {
    override suspend fun listTunnelHosts(profile: String, region: String): List<TunnelHost> {
        try {
            val store = server.getTokenStore()
            return store.listHosts(profile, region).map { host ->
                TunnelHost(host.id, host.name, host.vpc, host.platform, host.online)
            }
        } catch (e: HttpStatusException4) {
            // Any other exception propagates unwrapped, and only the message is carried over, not
            // the original exception.
            throw TunnelFailure(e.message)
        }
    }

    override suspend fun openTunnelMap(profile: String, region: String): Map<String, String> {
        try {
            val store = server.getTokenStore()
            // The same fixed description is sent for every profile and region.
            return store.openTunnel(profile, region, "a Session Manager tunnel to a database")
        } catch (e: HttpStatusException4) {
            throw TunnelFailure(e.message)
        }
    }
}
