package com.altatix.client.request

/** Sets the panel's choice of [kind] for [project]: `file` picks the env file runs use, a runtime kind (node, python…) its version. */
data class EnvironmentChoiceRequest(val project: EnvironmentProjectRequest = EnvironmentProjectRequest(), val kind: String = "", val value: String = "")

/** Sets variable [name] to [value] in [file] (the chosen env file when blank); a null value removes it. */
data class EnvironmentFixRequest(
    val project: EnvironmentProjectRequest = EnvironmentProjectRequest(), val name: String = "", val value: String? = null, val file: String = "",
)

/** Writes the pin file of the current choice of [kind]. */
data class EnvironmentPinRequest(val project: EnvironmentProjectRequest = EnvironmentProjectRequest(), val kind: String = "")

/** Moves the project to [level]: its `.env.<level>` becomes the `.env` runs read. */
data class EnvironmentLevelRequest(val project: EnvironmentProjectRequest = EnvironmentProjectRequest(), val level: String = "")
