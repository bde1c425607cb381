package app.routes

import com.altatix.client.observability.DiscoveredRunner
import com.altatix.observability.discover.AwsTraceConnection
import com.altatix.observability.discover.ClusterRef
import java.nio.file.Path

/**
 * Answers for the observability module's discovery panes.
 *
 * @param clientProvider supplies the run client
 * @param api the kubecontext discovery access layer
 * @param cloudApi the cloud connection access layer
 */
class RunnerDiscovery(
    private val clientProvider: () -> RunClient,
    private val api: KubeApi,
    private val cloudApi: CloudApi,
) : RunnerDiscoveryApi {

    /**
     * The client is fetched on every call. Group runs are dropped because they are not one
     * runnable run.
     */
    override suspend fun discoverRunners(path: Path): List<DiscoveredRunner> =
        clientProvider()
            .runConfigurations(path)
            .filter { it.definition.launch.mode != LAUNCH_MODE_GROUP }
            .map { DiscoveredRunner(id = it.id, name = it.definition.name, toolchain = it.definition.toolchain) }

    override suspend fun discoverClusters(): List<ClusterRef> =
        api.kubeContexts().map { ClusterRef(name = it.name, suggestedProfile = it.suggestedProfile) }

    /**
     * The provider match is exact and case-sensitive, so connections from any other provider are
     * left out.
     */
    override suspend fun discoverAwsConnections(): List<AwsTraceConnection> =
        cloudApi.cloudConnections()
            .filter { it.provider == AWS_PROVIDER }
            .map { AwsTraceConnection(id = it.id, name = it.name, account = it.account, regions = it.regions) }

    private companion object {

        /**
         * The launch mode that marks a run as a group rather than one runnable run.
         */
        const val LAUNCH_MODE_GROUP = "group"

        /**
         * The provider whose cloud connections are offered as trace connections.
         */
        const val AWS_PROVIDER = "aws"
    }
}
