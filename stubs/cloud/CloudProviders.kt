// Stand-in for the cloud providers' APIs (AWS, GCP, Azure): no provider can be reached from this
// machine, so every call that would go to one answers 503 with what it was for.
package app.routes

object CloudProviders {
    fun call(provider: String, what: String): Nothing =
        throw CloudException(503, "${provider.uppercase().ifBlank { "The cloud provider" }} cannot be reached from this machine, so $what is not possible.")
}
