package app.routes

/** Reads an API document (from the code, a file of the folder or an address) into its JSON form. */
interface DocsSummarizer {
    suspend fun readDocument(source: String): Map<String, Any>
}
