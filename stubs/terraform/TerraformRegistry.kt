// Stand-in for the Terraform registry and remote state backends (outside hosts): searches answer
// unavailable with nothing found, remote state answers unavailable; local state files are read.
package app.routes

import com.altatix.client.request.cloud.TerraformStateRequest
import com.altatix.client.response.RegistrySearchResponse
import com.altatix.client.response.TerraformStateResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Stands in for the Terraform registry (registry.terraform.io), an outside host this server does
 * not reach: every search answers unavailable with nothing found.
 */
class RegistrySearchService {
    fun searchRegistry(query: String, namespace: String, offset: String): RegistrySearchResponse =
        RegistrySearchResponse(false, "The Terraform registry is not reachable from here: nothing found for \"$query\"${namespace.ifBlank { null }?.let { " in $it" }.orEmpty()}.", emptyList())

    fun searchModules(source: String, constraint: String, installed: String): RegistrySearchResponse =
        RegistrySearchResponse(false, "The Terraform registry is not reachable from here: no versions of $source${constraint.ifBlank { null }?.let { " matching $it" }.orEmpty()}.", emptyList())
}

/**
 * Stands in for remote Terraform state (S3, GCS, azurerm, Terraform Cloud backends), outside hosts:
 * a root whose terraform block names a remote backend answers unavailable. A root with no backend or
 * the local one keeps its state in the project, `terraform.tfstate`, which is read for real.
 */
class TerraformStateStore(private val roots: RootService, private val folder: () -> Path?) {
    suspend fun fetchState(request: TerraformStateRequest): TerraformStateResponse {
        val root = roots.listRoots().roots.firstOrNull { it.dir == request.root.ifBlank { "." } }
            ?: throw StatusException(404, "No Terraform root module at ${request.root}")
        val backend = root.backend
        if (backend != null && backend != "local") {
            return TerraformStateResponse(root.dir, backend, false, "The $backend backend is a remote host this server does not reach.", emptyList())
        }
        val file = folder()?.resolve(root.dir)?.resolve(
            if (request.workspace == "default") "terraform.tfstate" else "terraform.tfstate.d/${request.workspace}/terraform.tfstate",
        )
        val text = file?.let { runInterruptible(Dispatchers.IO) { if (Files.isRegularFile(it)) Files.readString(it) else null } }
            ?: return TerraformStateResponse(root.dir, backend, true, "No state yet: the root has not been applied here.", emptyList())
        // The state's resources, each at the address Terraform shows: [module.x.][data.]type.name.
        val resources = com.altatix.client.Json.mapper.readTree(text)["resources"]?.toList()?.map { r ->
            listOfNotNull(r["module"]?.asString(), if (r["mode"]?.asString() == "data") "data" else null, r["type"]?.asString(), r["name"]?.asString()).joinToString(".")
        }.orEmpty()
        return TerraformStateResponse(root.dir, backend, true, "${resources.size} resources in the local state.", resources)
    }
}
