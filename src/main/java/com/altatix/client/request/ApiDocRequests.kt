package com.altatix.client.request

/** Which API document: "code" (the routes the open folder's sources declare), a spec file of the folder, or an imported spec's name. */
data class ApiDocRequest(val source: String = "code")

/** An OpenAPI or Swagger document's [text] (JSON or YAML), kept under [name]. */
data class ApiSpecImportRequest(val name: String = "", val text: String = "")

/** The operation [method] [path] of the document [source] names, to be described. */
data class OperationDescriptionRequest(val method: String = "", val path: String = "", val source: String = "code")
