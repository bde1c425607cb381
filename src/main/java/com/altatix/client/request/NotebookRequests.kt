package com.altatix.client.request

/** The notebook (a path under the open folder) whose kernel a call acts on. */
data class NotebookKernelRequest(val path: String = "")

/** Runs [code] in the notebook's kernel, or, when it is blank, the notebook's cell number [cell]. */
data class NotebookRunRequest(val path: String = "", val code: String = "", val cell: Int? = null)

/** Installs [packages] where the notebook's kernel imports from. */
data class NotebookAddPackagesRequest(val path: String = "", val packages: List<String> = emptyList())

/** The first [limit] rows of the kernel's variable [variable] (a data frame or any sequence). */
data class NotebookTableRequest(val path: String = "", val variable: String = "", val limit: Int = 100)

/** A message from a widget's view to its model in the kernel (an ipywidgets comm). */
data class NotebookWidgetRequest(val path: String = "", val commId: String = "", val data: Map<String, Any?> = emptyMap())
