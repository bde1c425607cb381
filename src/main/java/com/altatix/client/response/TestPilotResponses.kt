package com.altatix.client.response

import com.altatix.findbugs.step.FlowStep

/** A test project: the app in [root] (an absolute folder) that the test pilot tests. */
data class TestProjectResponse(val id: String, val name: String, val root: String, val createdAt: Long)

data class TestWebSetup(
    val origin: String? = null,
    val signInUrl: String? = null,
    val username: String? = null,
    val signedIn: Boolean = false,
    val checkedAt: Long? = null,
)

data class TestSetupResponse(val project: String, val web: TestWebSetup = TestWebSetup(), val apiDocs: String? = null)

/** What a sign-in, its check or a token capture found. */
data class TestSignInResponse(val signedIn: Boolean, val url: String?, val detail: String, val cookies: List<String> = emptyList(), val token: String? = null)

/** A page an explore reached: its picture is `screens/{index}.jpg`. */
data class TestScreen(val index: Int, val url: String, val title: String, val links: Int)

data class TestCoverageItem(val id: String, val title: String, val state: String)

data class TestCoverage(val useCases: List<TestCoverageItem>)

/** A web explore: it walks the app's pages from [target] in Chromium. */
data class TestScanResponse(
    val id: String,
    val project: String,
    val target: String,
    val origin: String,
    val state: String,
    val startedAt: Long?,
    val endedAt: Long? = null,
    val screens: List<TestScreen> = emptyList(),
    val queue: List<String> = emptyList(),
    val coverage: TestCoverage? = null,
    val error: String? = null,
)

data class TestApiUseCase(val id: String, val title: String, val verdict: String)

data class TestApiCall(val id: String, val method: String, val path: String, val status: Int, val millis: Long, val contentType: String? = null, val body: String? = null)

/** An API explore: it calls the endpoints of the app's API document. */
data class TestApiExploreResponse(
    val id: String,
    val project: String,
    val target: String,
    val name: String?,
    val origin: String,
    val state: String,
    val startedAt: Long?,
    val endedAt: Long? = null,
    val useCases: List<TestApiUseCase> = emptyList(),
    val calls: List<TestApiCall> = emptyList(),
    val error: String? = null,
)

data class TestExploreSummary(
    val id: String,
    val engine: String,
    val target: String,
    val name: String?,
    val origin: String,
    val state: String,
    val startedAt: Long?,
    val endedAt: Long?,
    val coveredCount: Int,
    val walkedCount: Int,
    val callCount: Int = 0,
)

data class TestUseCaseResponse(val id: String, val title: String, val steps: List<String>, val state: String, val note: String? = null)

data class TestChatLine(val role: String, val text: String, val at: Long)

data class TestUseCaseChatResponse(val reply: String, val useCases: List<TestUseCaseResponse>)

data class TestCaseResponse(
    val id: String,
    val project: String,
    val name: String,
    val flow: String,
    val useCase: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val provenAt: Long? = null,
    val lastRun: String? = null,
    val note: String? = null,
)

/** A run of a test case (or of a try, [case] null): its steps, state and pictures (`runs/{id}/pictures/{name}`). */
data class TestRunResponse(
    val id: String,
    val case: String?,
    val project: String,
    val kind: String,
    val state: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val steps: List<FlowStep> = emptyList(),
    val error: String? = null,
    val pictures: List<String> = emptyList(),
)

/** A test chat: the talk, the flow it settled on and the page its screen shows. */
data class TestChatResponse(
    val id: String,
    val project: String,
    val state: String,
    val messages: List<TestChatLine>,
    val flow: String? = null,
    val url: String? = null,
    val lastRun: TestRunResponse? = null,
    val testCase: String? = null,
)
