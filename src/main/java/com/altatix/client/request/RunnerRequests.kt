package com.altatix.client.request

/** A question about the runner; [runId], when given, adds that run's latest output. */
data class RunAskRequest(val question: String = "", val runId: String? = null)

/** What to run, in the user's words, and the files or names they mentioned. */
data class RunDraftRequest(val asked: String = "", val mentions: List<String> = emptyList())

/** The saved configurations' ids in their new order. */
data class RunOrderRequest(val ids: List<String> = emptyList())

/** The saved configurations to start. */
data class RunStartRequest(val ids: List<String> = emptyList())

/** A run from the panel that is not saved: [key] is `panel:…`. */
data class RunUnsavedRequest(val key: String = "", val definition: RunConfigurationRequest = RunConfigurationRequest())
