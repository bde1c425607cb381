// Stand-in for AWS Systems Manager (SSM) Session Manager tunnels to cloud databases: the AWS
// account and its hosts cannot be reached from here. It reports which tunnel programs are on the
// PATH (read for real) and answers unavailable for everything that needs AWS.
package stubs.tunnel

import app.routes.ApiException
import com.altatix.datasource.tunnel.TunnelHost
import java.io.File

class TunnelStandIn {
    fun tools(): List<Map<String, Any?>> = listOf("aws", "session-manager-plugin").map { program ->
        mapOf("program" to program, "installed" to System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, program).canExecute() })
    }

    fun hosts(account: String, region: String, vpc: String?): List<TunnelHost> =
        throw ApiException(503, "AWS is not reachable from here: no SSM hosts can be listed for $account in $region.", "DATABASE_TUNNEL")

    fun install(program: String): Nothing =
        throw ApiException(503, "Installing $program needs its vendor's download, which is not reachable from here.", "DATABASE_TUNNEL")
}
