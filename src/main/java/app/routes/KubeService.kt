/*
 * Reads kubeconfig contexts for the cloud view and routes cluster work through KubeCluster.call
 * and CloudProviders.call. Api takes its kubeconfig list from a function, by default KUBECONFIG's
 * files or ~/.kube/config. It parses each existing file's YAML into contexts, adding an AWS
 * profile where the user's exec names one. Each operation first resolves the named context and
 * checks its input. describe, addEks and logs return Nothing, so they never return normally; the
 * two flows behave the same way once collected.
 */
package app.routes

import com.altatix.client.request.kube.KubeAddEksRequest
import com.altatix.client.request.kube.KubeDescribeRequest
import com.altatix.client.request.kube.KubeLogsRequest
import com.altatix.client.response.kube.KubeContextResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** One line of a container's output. */
data class KubeLogLine(val text: String, val at: Long)

typealias KubeApi = KubeService.Api

/**
 * Kubernetes for the cloud view. [Api] is the service: the contexts of the kubeconfig files
 * (read for real), and the calls to their clusters, which go to [KubeCluster] (a stand-in here).
 */
object KubeService {
    /**
     * The files are read again on every contexts call; nothing is cached.
     */
    class Api(private val kubeconfigs: () -> List<Path> = ::defaultKubeconfigs) {
        suspend fun kubeContexts(): List<KubeContextResponse> = contexts()

        /**
         * distinctBy keeps the first context of each name, and a file that is not a regular file
         * is skipped.
         */
        suspend fun contexts(): List<KubeContextResponse> = withContext(Dispatchers.IO) {
            // Like kubectl, the first file that names a context wins.
            kubeconfigs().filter { Files.isRegularFile(it) }.flatMap { parse(it) }.distinctBy { it.name }
        }

        suspend fun describe(request: KubeDescribeRequest): Nothing {
            val context = context(request.context)
            val kind = kind(request.kind)
            require(request.name.isNotBlank()) { "Say which $kind to describe." }
            // The namespace falls back to the context's own, then to "default".
            KubeCluster.call(context.name, "$kind ${request.name} in ${request.namespace.ifBlank { context.namespace ?: "default" }}")
        }

        /** EKS clusters are found through AWS, which the cloud connections reach. */
        suspend fun addEks(request: KubeAddEksRequest): Nothing {
            // require throws IllegalArgumentException when either is blank.
            require(request.cluster.isNotBlank() && request.region.isNotBlank()) { "Say which EKS cluster and region." }
            CloudProviders.call("aws", "finding EKS cluster ${request.cluster} in ${request.region}")
        }

        suspend fun logs(request: KubeLogsRequest): Nothing {
            val context = context(request.context)
            require(request.pod.isNotBlank()) { "Say which pod." }
            KubeCluster.call(context.name, "the logs of pod ${request.pod}")
        }

        /**
         * The context is resolved inside the flow, so an unknown name fails when the flow is
         * collected, not when it is built.
         */
        fun streamLogs(context: String, namespace: String, pod: String, container: String, tail: Int, profile: String?): Flow<List<KubeLogLine>> =
            flow { KubeCluster.call(context(context).name, "the logs of $pod/$container in $namespace") }

        fun watch(context: String, kind: String, namespace: String?, profile: String?): Flow<Any> =
            flow { KubeCluster.call(context(context).name, "watching ${kind(kind)}") }

        /**
         * A blank name shows as "" in the 404 message.
         */
        private suspend fun context(name: String): KubeContextResponse =
            contexts().firstOrNull { it.name == name }
                ?: throw HttpStatusException(404, "No kubeconfig context is named ${name.ifBlank { "\"\"" }}.")

        /**
         * Case-insensitive: "Pods" becomes "pods"; any other kind is a 400.
         */
        private fun kind(kind: String): String =
            kind.lowercase().takeIf { it in KINDS } ?: throw HttpStatusException(400, "Kind $kind is not one of ${KINDS.joinToString()}.")

        /** A kubeconfig's contexts, with the AWS profile of a user that signs in through aws eks. */
        private fun parse(file: Path): List<KubeContextResponse> {
            // A file that fails to parse yields no contexts rather than an error.
            val root = runCatching { yaml.readTree(file.toFile()) }.getOrNull() ?: return emptyList()
            // Maps user name to its user node; with duplicate names the last one wins.
            val users = root.path("users").items().associate { it.path("name").asString() to it.path("user") }
            return root.path("contexts").items().map { entry ->
                val ctx = entry.path("context")
                // A context whose user is not listed gets no profile.
                val user = users[ctx.path("user").asString()]
                KubeContextResponse(entry.path("name").asString(), ctx.path("cluster").asString(), ctx.path("namespace").stringOrNull(), user?.let(::awsProfile))
            }
        }

        private fun awsProfile(user: JsonNode): String? {
            val exec = user.path("exec")
            val args = exec.path("args").items().map { it.asString() }
            // For args [..., "--profile", "dev"] this gives "dev". A trailing "--profile" gives
            // null and does not fall back to the env entries.
            val flag = args.indexOf("--profile")
            if (flag >= 0) return args.getOrNull(flag + 1)
            // Otherwise the value of an AWS_PROFILE entry in exec's env, if any.
            return exec.path("env").items().firstOrNull { it.path("name").asString() == "AWS_PROFILE" }?.path("value")?.stringOrNull()
        }

        /**
         * Missing and explicit null both read as null.
         */
        private fun JsonNode.stringOrNull(): String? = if (isMissingNode || isNull) null else asString()

        /**
         * A missing or non-array node iterates as empty, so absent sections give empty lists.
         */
        private fun JsonNode.items(): List<JsonNode> = iterator().asSequence().toList()
    }

    /**
     * One YAMLMapper, shared by every Api instance.
     */
    private val yaml = YAMLMapper()

    /** The kinds the cloud view lists and describes. */
    private val KINDS = listOf("pods", "deployments", "services", "statefulsets", "daemonsets", "jobs", "cronjobs", "configmaps", "ingresses", "namespaces", "nodes")

    /** KUBECONFIG's files, else ~/.kube/config, as kubectl reads them. */
    fun defaultKubeconfigs(): List<Path> =
        System.getenv("KUBECONFIG")?.split(java.io.File.pathSeparator)?.filter { it.isNotBlank() }?.map { Path.of(it) }
            ?: listOf(Path.of(System.getProperty("user.home"), ".kube", "config"))
}
