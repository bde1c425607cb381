package com.altatix.apiclient

/** Where a request with a relative URL goes: the running app, the environment's baseUrl, or the suggestion. */
enum class SendTo {
    /** The address of the open folder's app while a run of it answers. */
    RUNNING_APP,

    /** The `baseUrl` the environment declares. */
    BASE_URL,

    /** The address a saved runner of the folder declares, whether or not it runs. */
    SUGGESTION,
}
