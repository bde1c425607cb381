package com.altatix.client.request

/** A test project: its name, and the folder of the app under the open folder ([path], "" for the folder itself). */
data class TestProjectRequest(val name: String? = null, val path: String? = null)

/** The app's address, its sign-in page and account, and where its API document is read from. */
data class TestSetupRequest(
    val origin: String? = null,
    val signInUrl: String? = null,
    val username: String? = null,
    val password: String? = null,
    val apiDocs: String? = null,
)

/** An API document to read: "code", a file of the folder, or an http(s) address. */
data class TestApiDocsCheckRequest(val source: String)

data class TestApiExploreRequest(val target: String? = null, val name: String? = null)

/** Adds ([id] null) or changes a use case; [delete] removes it. */
data class TestUseCaseEditRequest(
    val id: String? = null,
    val title: String? = null,
    val steps: List<String> = emptyList(),
    val delete: Boolean = false,
)

data class TestUseCaseChatRequest(val message: String)

data class TestUseCaseConfirmRequest(val ids: List<String>)

/**
 * A test case: its name and its flow (the commands a web flow takes, with or without its `url:` header);
 * [note] is what the AI model said of a case it helped write.
 */
data class TestCaseRequest(val name: String, val flow: String, val useCase: String? = null, val note: String? = null)

/** A test case written as a list of flow commands, one a line ("tapOn: Sign in"). */
data class TestScenarioRequest(val name: String, val steps: List<String>, val useCase: String? = null)

/** Test cases to write for the given use cases (all of them when empty), from the last web explore's screens. */
data class TestGenerateRequest(val useCases: List<String> = emptyList())

data class TestPlanEditRequest(val instruction: String)

data class TestChatStartRequest(val message: String, val target: String? = null)

data class TestChatMessageRequest(val text: String)

/** Keeps the chat's flow as a test case named [name] (the chat's first words when absent). */
data class TestChatConfirmRequest(val name: String? = null)

data class TestChatWatchRequest(val url: String)
