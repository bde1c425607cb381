/*
 * Exposes the Find Bugs hunt to an agent as a fixed set of tools, each built by the private tool
 * helper from a name, a JSON schema and a suspend handler that turns the JSON arguments into a
 * JSON string. Most handlers first resolve the open folder through requireWorkspace, read their
 * arguments through the optionalString, requiredString, optionalInt and stringList helpers,
 * delegate the work to FindBugsRunner, and serialize the result with Json.write, often through
 * ResultFormatter maps. fb_run and fb_result share renderVerdict, so both answer a run in the same
 * RUNNING, STOPPED or evidence shape. The workspaceFolder supplier is read again on every call, so
 * each answer follows whatever folder Ninku has open at that moment.
 */
package app.routes

import app.routes.ResultFormatter.evidenceToMap
import app.routes.ResultFormatter.huntToMap
import app.routes.ResultFormatter.knowledgeToMap
import com.altatix.client.Json
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.FactKind
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.unittests.report.CaseStatus
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlinx.coroutines.coroutineScope
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * Bundles the Find Bugs hunt's MCP tools under one name.
 */
class FindBugsTools(
  internal val runner: FindBugsRunner,
  private val workspaceFolder: () -> Path?,
  internal val getFolderNames: () -> List<String>,
  internal val getLabelsByFile: suspend (Path) -> Map<Long, String>,
  private val maxFilesPerFetch: Int,
  private val skills: suspend () -> String,
  private val signIns: SignInController? = null
) : ToolProvider {

  /**
   * Built on first access and then reused. Handlers read the folder when they run, not when they
   * are built, so caching the list does not pin an old folder.
   */
  override val tools: List<Contributor> by lazy { toolsList() }

  /**
   * Tells the agent to call only when the folder it works in is the one Ninku has open.
   */
  fun checkWorkspace(context: RequestContext): String? {
    // The supplier is read on every check, so a folder switch in Ninku applies to the very next
    // call.
    val current = workspaceFolder()
      ?: return "Ninku has no folder open. Open the folder you are working in, in Ninku, then call again."
    // A request that names no folder, or names a path that cannot be parsed, is accepted without
    // any comparison.
    val desired = requestedFolder(context) ?: return null
    // Path.startsWith compares whole name elements, in both directions. With /work/app open, a
    // request for /work/app/web passes, and so does /work. A request for /work/application fails.
    if (desired.startsWith(current) || current.startsWith(desired)) return null
    return "Ninku has $current open, not $desired. Open $desired in Ninku first (its folder switcher), then call again."
  }

  /**
   * Writes the server instructions for the folder Ninku has open.
   */
  fun buildInstructions(context: RequestContext): String {
    val current = workspaceFolder()
    val opening = if (current != null) {
      "Ninku Find Bugs tools for $current (paths are relative to it)."
    } else {
      "No folder is open in Ninku yet: the Find Bugs tools answer once one is."
    }
    // The tool names in this text must match the names registered below, so renaming a tool means
    // changing this text too.
    return "$opening Start with fb_bootstrap (one call for knowledge, changes, requirements, saved tests, runners, and hunt state). " +
      "Record your plan with fb_plan before running tests; run project tests (files) or browser/mobile tests (path or source) with fb_run naming its plan line in check; " +
      "report proven bugs with fb_issue; save app facts with fb_learn; finish from fb_hunt. " +
      "Call fb_guide(page) only when you need a specific testing skill (playwright, maestro, unit-kotlin, unit-typescript, unit-go, unit-python, unit-rust, lenses)."
  }

  /**
   * These are the fourteen tools offered, in this order.
   */
  private fun toolsList(): List<Contributor> = listOf(
    bootstrapTool(),
    planTool(),
    skipTool(),
    huntTool(),
    runTool(),
    resultTool(),
    issueTool(),
    knowledgeTool(),
    learnTool(),
    forgetTool(),
    targetsTool(),
    runnerTool(),
    signInTool(),
    guideTool()
  )

  private fun bootstrapTool() = tool(
    name = "fb_bootstrap",
    title = "Load Find Bugs context",
    description = "Read the folder's Find Bugs state in one call: learned app knowledge, Git changes " +
      "(uncommitted or between base and head), requirements, saved tests, saved runners, and current hunt lines.",
    schema = JsonObjectSchema.builder()
      .addStringProperty("base", "Optional base Git revision (for PR or branch range diffs).")
      .addStringProperty("head", "Optional head Git revision (requires base).")
      .build(),
    readOnly = true
  ) { args ->
    val folder = requireWorkspace()
    // Blank values count as absent, because optionalString trims them and drops empty results.
    val base = optionalString(args, "base")
    val head = optionalString(args, "head")
    // True exactly when one of the two is given. With base "main" and no head, false != true
    // holds, so the call fails.
    if ((base == null) != (head == null)) {
      throw ToolException("Pass both base and head for a range diff, or omit both for uncommitted changes.")
    }
    // coroutineScope supplies the scope ReportJsonCollector runs in, and it returns only after every
    // coroutine started in it has finished.
    coroutineScope { ReportJsonCollector(this@FindBugsTools, folder, base, head)(this) }
  }

  private fun planTool() = tool(
    name = "fb_plan",
    title = "Record test plan",
    description = "Record or update the hunt's test plan. " +
      "Pick the cheapest level that proves each change (UNIT, INTEGRATION, or UI). Call before running tests with fb_run.",
    schema = JsonObjectSchema.builder()
      .addProperty("checks", JsonArraySchema.builder()
        .description("Plan lines to record.")
        .items(
          JsonObjectSchema.builder()
            .addStringProperty("id", "Short stable line id such as \"1\", \"2\".")
            .addStringProperty("change", "What behavior or edge case this line verifies.")
            .addProperty("level", JsonEnumSchema.builder()
              .enumValues("UNIT", "INTEGRATION", "UI")
              .description("Cheapest test level that proves it.")
              .build())
            .addStringProperty("why", "Why this level is the cheapest that proves it.")
            .addStringProperty("test", "Optional existing or planned test file path.")
            .required("id", "change", "level", "why")
            .build()
        )
        .build())
      .required("checks")
      .build(),
    needsApproval = true
  ) { args ->
    val checksNode = args["checks"]
    // A missing field, or an object given in place of an array, is rejected before any parsing.
    if (checksNode == null || !checksNode.isArray) throw ToolException("checks must be an array of {id, change, level, why}.")
    val checks = try {
      // Each element is bound to Check through the shared mapper. If any element fails, the whole
      // call fails and planHunt is never reached, so no line of the batch is recorded.
      checksNode.toList().map { Json.mapper.treeToValue(it, Check::class.java) }
    } catch (exception: JacksonException) {
      // originalMessage gives Jackson's message without its source-location suffix.
      throw ToolException("Invalid plan check: ${exception.originalMessage}. Levels are UNIT, INTEGRATION and UI.")
    }
    // The hunt that planHunt returns is formatted as the answer, so the agent sees the plan as
    // stored.
    Json.write(huntToMap(runner.planHunt(requireWorkspace(), checks)))
  }

  private fun skipTool() = tool(
    name = "fb_skip",
    title = "Skip plan line",
    description = "Mark a planned check line as skipped with a concrete reason why it cannot be tested.",
    schema = JsonObjectSchema.builder()
      .addStringProperty("check", "Plan line id to skip.")
      .addStringProperty("why", "Plain reason the line cannot be checked.")
      .required("check", "why")
      .build(),
    needsApproval = true
  ) { args ->
    val check = requiredString(args, "check")
    val why = requiredString(args, "why")
    // As with fb_plan, the hunt that skipCheck returns is what gets rendered.
    Json.write(huntToMap(runner.skipCheck(requireWorkspace(), check, why)))
  }

  private fun huntTool() = tool(
    name = "fb_hunt",
    title = "Read hunt progress",
    description = "Read the current hunt's plan lines with their states, runs, skips, and reported issues.",
    readOnly = true
  ) { _ ->
    val hunt = runner.currentHunt(requireWorkspace())
    // A hunt with an empty id is treated the same as no hunt at all.
    if (hunt == null || hunt.id.isEmpty()) {
      throw ToolException("No hunt has begun in this folder: record your plan with fb_plan first.")
    }
    Json.write(huntToMap(hunt))
  }

  /**
   * The 360_000 ms timeout is six minutes, longer than the 300-second maximum wait the handler
   * allows.
   */
  private fun runTool() = tool(
    name = "fb_run",
    title = "Run test",
    description = "Run a project test (pass files), a saved browser/mobile test (pass path), or a standalone draft test (pass source), and return its verdict. Name the plan line id(s) in check.",
    schema = JsonObjectSchema.builder()
      .addProperty("files", JsonArraySchema.builder()
        .description("Workspace-relative project test files (unit/integration tests).")
        .items(JsonStringSchema.builder().build())
        .build())
      .addStringProperty("path", "Workspace-relative saved test file (e.g. .playwright/cart.pw.ts or .maestro/flow.yaml).")
      .addStringProperty("source", "Standalone draft Playwright spec or Maestro flow text.")
      .addStringProperty("check", "Plan line id (or comma-separated ids like \"1,2\") this run verifies.")
      .addStringProperty("device", "Optional mobile device or simulator id for Maestro mobile flows.")
      .addProperty("wait", JsonIntegerSchema.builder()
        .description("Seconds to wait before returning RUNNING (5..300, default 120).")
        .build())
      .build(),
    needsApproval = true,
    timeoutMillis = 360_000
  ) { args ->
    val folder = requireWorkspace()
    val files = stringList(args, "files")
    val path = optionalString(args, "path")
    val source = optionalString(args, "source")
    // Precedence is files, then path, then source. Only the first one present is used: files
    // ["a.test.ts"] together with a path gives a Project reference, and the path is ignored.
    val reference = when {
      files.isNotEmpty() -> TestRef.Project(files)
      path != null -> TestRef.Saved(path)
      source == null -> throw ToolException("Pass files (project tests), path (saved test), or source (draft test).")
      else -> TestRef.Draft(source)
    }
    val check = optionalString(args, "check")
    val device = optionalString(args, "device")
    // The default is 120 seconds, clamped to 5..300, so a wait of 0 becomes 5 and a wait of 1000
    // becomes 300.
    val wait = (optionalInt(args, "wait") ?: 120).toLong().coerceIn(5, 300)
    // prepareRun takes the raw check string, which may be a comma-separated list, and its result
    // is passed through to runTest.
    val checks = runner.prepareRun(folder, check)
    var verdict: CheckEvent? = null
    // The flow is collected until it completes. Only events whose type is in runStateTypes are
    // kept, and each one overwrites the last, so an early "running" is replaced by a later
    // "result".
    runner.runTest(folder, reference, device, wait.toDuration(DurationUnit.SECONDS), checks, "agent")
      .collect { event -> if (event.type in runStateTypes) verdict = event }
    // The flow can end without any kept event. That case is reported as an error rather than as an
    // empty answer.
    renderVerdict(verdict ?: throw ToolException("The run ended before producing a verdict. Run it again."))
  }

  private fun resultTool() = tool(
    name = "fb_result",
    title = "Poll test result",
    description = "Read or wait for the verdict of a run id returned as RUNNING by fb_run.",
    schema = JsonObjectSchema.builder()
      .addStringProperty("id", "Run id returned by fb_run.")
      .addProperty("wait", JsonIntegerSchema.builder()
        .description("Seconds to wait while still running (0..300, default 60).")
        .build())
      .required("id")
      .build(),
    timeoutMillis = 360_000
  ) { args ->
    requireWorkspace()
    // Called only so the tool fails early when no folder is open. checkResult itself takes no
    // folder.
    val id = requiredString(args, "id")
    // The default is 60 seconds, clamped to 0..300. Unlike fb_run, a wait of 0 is kept as given.
    val wait = (optionalInt(args, "wait") ?: 60).toLong().coerceIn(0, 300)
    // A null from checkResult means the id is unknown; that includes runs stopped before their
    // verdict, as the message explains.
    val verdict = runner.checkResult(id, wait.toDuration(DurationUnit.SECONDS))
      ?: throw ToolException("No run has the id $id. A run stopped before its verdict is not kept: run the test again.")
    renderVerdict(verdict)
  }

  private fun issueTool() = tool(
    name = "fb_issue",
    title = "Report proven bug",
    description = "Report a bug proven by a failing run id from fb_run. " +
      "Include expected vs actual behavior, root cause, and an optional concrete fix.",
    schema = JsonObjectSchema.builder()
      .addStringProperty("title", "Short plain title of the bug.")
      .addStringProperty("expected", "What the app should do.")
      .addStringProperty("actual", "What the failing run showed.")
      .addStringProperty("run", "Run id from fb_run that proves the bug.")
      .addProperty("severity", JsonEnumSchema.builder()
        .enumValues("LOW", "MEDIUM", "HIGH", "CRITICAL")
        .description("Bug severity.")
        .build())
      .addStringProperty("cause", "Root cause in the code.")
      .addStringProperty("file", "Workspace-relative source file causing the bug.")
      .addProperty("line", JsonIntegerSchema.builder().description("Line number in file.").build())
      .addProperty("requirement", JsonObjectSchema.builder()
        .description("Requirement broken by this bug, if one exists.")
        .addStringProperty("id", "Requirement id from fb_bootstrap.")
        .addStringProperty("quote", "Short phrase from the requirement.")
        .required("id")
        .build())
      .addProperty("fix", JsonObjectSchema.builder()
        .description("Optional suggested code fix.")
        .addStringProperty("summary", "One-sentence summary of the fix.")
        .addProperty("edits", JsonArraySchema.builder()
          .items(
            JsonObjectSchema.builder()
              .addStringProperty("file", "Workspace-relative file path.")
              .addStringProperty("find", "Exact existing text to replace.")
              .addStringProperty("replace", "Replacement text.")
              .required("file", "find", "replace")
              .build()
          )
          .build())
        .required("summary", "edits")
        .build())
      .required("title", "expected", "actual", "run")
      .build(),
    needsApproval = true
  ) { args ->
    val report = try {
      // The whole argument object is bound to IssueReport in one step. Fields that fail to bind
      // end the call before fileIssue is reached.
      Json.mapper.treeToValue(args, IssueReport::class.java)
    } catch (exception: JacksonException) {
      throw ToolException("Invalid issue report: ${exception.originalMessage}")
    }
    // Whatever fileIssue returns is serialized as given, with no ResultFormatter map.
    Json.write(runner.fileIssue(requireWorkspace(), report))
  }

  private fun knowledgeTool() = tool(
    name = "fb_knowledge",
    title = "Read app knowledge",
    description = "Read facts learned about this app across hunts (startup, sign-in, onboarding, screens, data, tests).",
    readOnly = true
  ) { _ ->
    Json.write(knowledgeToMap(runner.listKnowledge(requireWorkspace())))
  }

  private fun learnTool() = tool(
    name = "fb_learn",
    title = "Save app facts",
    description = "Save or update facts learned about this app so future hunts skip rediscovery. " +
      "Kinds: APP, SIGN_IN, ONBOARDING, SCREEN, DATA, TESTS.",
    schema = JsonObjectSchema.builder()
      .addProperty("facts", JsonArraySchema.builder()
        .description("Facts to store or update by key.")
        .items(
          JsonObjectSchema.builder()
            .addStringProperty("key", "Short stable key, e.g. \"app-start\", \"sign-in\", \"tests\".")
            .addProperty("kind", JsonEnumSchema.builder()
              .enumValues("APP", "SIGN_IN", "ONBOARDING", "SCREEN", "DATA", "TESTS")
              .description("Fact category.")
              .build())
            .addStringProperty("fact", "Actionable fact observed in runs or code. Never include secrets.")
            .addProperty("steps", JsonArraySchema.builder()
              .items(JsonStringSchema.builder().build())
              .description("Optional ordered steps.")
              .build())
            .addStringProperty("run", "Optional run id that proved this fact.")
            .required("key", "kind", "fact")
            .build()
        )
        .build())
      .required("facts")
      .build(),
    needsApproval = true
  ) { args ->
    val factsNode = args["facts"]
    // The same shape check as fb_plan: a missing facts field, or a non-array, fails before any
    // binding.
    if (factsNode == null || !factsNode.isArray) throw ToolException("facts must be an array of {key, kind, fact}.")
    val facts = try {
      factsNode.toList().map {
        // Fields the agent may have supplied are overwritten. Every fact is passed on with
        // zero timestamps, revision 1 and source "agent".
        Json.mapper.treeToValue(it, Fact::class.java)
          .copy(createdAt = 0L, updatedAt = 0L, revision = 1, source = "agent")
      }
    } catch (exception: JacksonException) {
      // The error lists every FactKind entry, so the agent sees the accepted kinds even when the
      // schema was ignored.
      throw ToolException("Invalid facts JSON: ${exception.originalMessage}. Kinds are ${FactKind.entries.joinToString()}.")
    }
    // The answer is the knowledge as returned by learnFacts after the save, formatted like
    // fb_knowledge.
    Json.write(knowledgeToMap(runner.learnFacts(requireWorkspace(), facts, "agent")))
  }

  private fun forgetTool() = tool(
    name = "fb_forget",
    title = "Forget app fact",
    description = "Remove an outdated or duplicate fact by its key.",
    schema = JsonObjectSchema.builder()
      .addStringProperty("key", "Fact key to forget.")
      .required("key")
      .build(),
    needsApproval = true
  ) { args ->
    val key = requiredString(args, "key")
    // The value returned by forgetFact is echoed next to the key rather than checked here, so an
    // unknown key does not raise an error in this handler.
    val forgotten = runner.forgetFact(requireWorkspace(), key)
    Json.write(mapOf("key" to key, "forgotten" to forgotten))
  }

  private fun targetsTool() = tool(
    name = "fb_targets",
    title = "List local targets",
    description = "List local web apps currently answering on this machine, " +
      "connected mobile devices/simulators, and saved runners.",
    readOnly = true
  ) { _ ->
    val folder = requireWorkspace()
    // coroutineScope supplies the scope StatusSnapshot runs in, and it returns only after every
    // coroutine started in it has finished.
    coroutineScope { StatusSnapshot(folder, this@FindBugsTools).invokeInScope(this) }
  }

  private fun runnerTool() = tool(
    name = "fb_runner",
    title = "Start or stop runner",
    description = "Propose starting a saved runner (by name/id) or a drafted shell runner (with user approval), or stop a running runner.",
    schema = JsonObjectSchema.builder()
      .addProperty("action", JsonEnumSchema.builder()
        .enumValues("start", "stop")
        .description("Whether to start or stop.")
        .build())
      .addStringProperty("runner", "Saved runner name or id.")
      .addProperty("draft", JsonObjectSchema.builder()
        .description("Draft runner to propose when no saved runner exists (action=start only).")
        .addStringProperty("name", "Short runner name.")
        .addStringProperty("command", "Shell command that starts the program.")
        .addStringProperty("cwd", "Working directory relative to workspace root (default '.').")
        .addStringProperty("url", "Optional local app URL.")
        .required("name", "command")
        .build())
      .required("action")
      .build(),
    needsApproval = true,
    timeoutMillis = 360_000
  ) { args ->
    val folder = requireWorkspace()
    // Lowercased first, so "START" and "Stop" are both accepted.
    val action = requiredString(args, "action").lowercase()
    val result = when (action) {
      "start" -> {
        // The draft counts only when it is a JSON object. Any other value is ignored, and the call
        // then needs a runner name.
        val draftNode = args["draft"]?.takeIf { it.isObject }
        // A draft wins over a runner name when both are present.
        if (draftNode != null) {
          val draft = try {
            Json.mapper.treeToValue(draftNode, RunnerDraft::class.java)
          } catch (exception: JacksonException) {
            throw ToolException("Invalid runner draft: ${exception.originalMessage}")
          }
          runner.proposeFromDraft(folder, draft)
        } else {
          runner.proposeRunner(folder, requiredString(args, "runner"))
        }
      }
      "stop" -> runner.runnerFinder().stopRunner(folder, requiredString(args, "runner"))
      else -> throw ToolException("action must be \"start\" or \"stop\".")
    }
    // Each branch's result is serialized as is.
    Json.write(result)
  }

  private fun signInTool() = tool(
    name = "fb_sign_in",
    title = "Request manual sign-in",
    description = "Ask the user to sign in manually in a real browser window to a local app URL and save the session under a name for Playwright tests.",
    schema = JsonObjectSchema.builder()
      .addStringProperty("name", "Short session name (e.g. \"user\", \"admin\").")
      .addStringProperty("url", "Local URL of the app where sign-in begins.")
      .required("name", "url")
      .build(),
    needsApproval = true,
    timeoutMillis = 360_000
  ) { args ->
    val controller =
      signIns ?: throw ToolException("Sign-in sessions are not enabled in this build.")
    // The controller is checked first, so a build without sign-in fails even when no folder is
    // open.
    val name = requiredString(args, "name")
    val url = requiredString(args, "url")
    // add receives the open folder, the session name and the URL, and its result becomes the
    // answer.
    Json.write(controller.add(requireWorkspace(), name, url))
  }

  /**
   * The handler never calls requireWorkspace, so this tool answers even with no folder open.
   */
  private fun guideTool() = tool(
    name = "fb_guide",
    title = "Read testing skill",
    description = "Read a specific Find Bugs testing skill or topic on demand (playwright, maestro, unit-kotlin, unit-go, unit-typescript, unit-python, unit-rust, lenses, ui, tests, knowledge, issue). Omit page for the index.",
    schema = JsonObjectSchema.builder()
      .addStringProperty("page", "Optional skill or topic name.")
      .build(),
    worksWithoutFolder = true,
    neverCancels = true
  ) { args ->
    val text = skills()
    // Lowercased so that it matches the lowercased section titles below.
    val page = optionalString(args, "page")?.lowercase()
    // With no page given, the whole skills text is returned as the index.
    if (page == null) return@tool text
    // Splits on lines that begin with "## ". Each chunk's first line becomes its title and the
    // rest becomes its body.
    val sections = text.split(Regex("(?m)^## +")).mapNotNull { section ->
      val newline = section.indexOf('\n')
      // A chunk with no newline has a title but no body, so it is dropped.
      if (newline < 0) return@mapNotNull null
      section.substring(0, newline).trim().lowercase() to section.substring(newline + 1).trimStart()
    }
    // An exact title match is tried first, then a containment match in either direction, taking
    // the first section in text order. For example, page "kotlin" matches "unit-kotlin". When
    // nothing matches, the answer lists every title.
    sections.firstOrNull { it.first == page }?.second
      ?: sections.firstOrNull { it.first.contains(page) || page.contains(it.first) }?.second
      ?: "No skill page named \"$page\". Topics: ${sections.joinToString { it.first }}."
  }

  /**
   * Maps the readable flags onto FindBugsTool: acts is the inverse of readOnly, cancellable is the
   * inverse of neverCancels, and every tool is built visible and enabled.
   */
  private fun tool(
    name: String,
    title: String,
    description: String,
    schema: JsonObjectSchema = JsonObjectSchema.builder().build(),
    needsApproval: Boolean = false,
    readOnly: Boolean = false,
    worksWithoutFolder: Boolean = false,
    neverCancels: Boolean = false,
    timeoutMillis: Long? = null,
    run: suspend (JsonNode) -> String
  ): Contributor = FindBugsTool(
    name = name, title = title, description = description, schema = schema,
    acts = !readOnly, visible = true, enabled = true, cancellable = !neverCancels,
    timeoutMillis = timeoutMillis, handler = run
  )

  /**
   * Uses the same wording as checkWorkspace, so the agent gets one message for a missing folder
   * from either path.
   */
  private fun requireWorkspace(): Path =
    workspaceFolder() ?: throw ToolException(
      "Ninku has no folder open. Open the folder you are working in, in Ninku, then call again."
    )

  /** The folder the request names, or null when it names none or an unusable path. */
  private fun requestedFolder(context: RequestContext): Path? =
    context.folder()?.let { requested ->
      try {
        // A relative string is resolved against the process's working directory, and normalize
        // removes "." and ".." elements. A malformed string throws InvalidPathException, which
        // makes this null, and the folder check is then skipped.
        Path.of(requested).toAbsolutePath().normalize()
      } catch (exception: InvalidPathException) {
        null
      }
    }

  /**
   * The three cases mirror runStateTypes. A "result" event without evidence counts as an error,
   * and so does any other type.
   */
  private fun renderVerdict(verdict: CheckEvent): String = when (verdict.type) {
    "stopped" -> Json.write(mapOf(
      "status" to "STOPPED",
      "id" to verdict.run,
      "error" to "The run was stopped before its verdict. Run the test again."
    ))
    "result" -> verdict.evidence?.let { Json.write(evidenceToMap(it)) }
      ?: throw ToolException("The run finished without evidence.")
    "running" -> Json.write(mapOf(
      "status" to "RUNNING",
      "id" to verdict.run,
      "message" to "The test is still running in the app. Call fb_result with this id to wait " +
        "for its verdict; do not start the same test again."
    ))
    else -> throw ToolException("Unexpected run state: ${verdict.type}.")
  }

  /**
   * Only JSON string nodes count, and the value is trimmed. For example, " x " gives "x", while "
   * " or the number 5 gives null.
   */
  private fun optionalString(args: JsonNode, name: String): String? =
    args[name]?.takeIf { it.isString }?.asString()?.trim()?.takeIf { it.isNotEmpty() }

  /**
   * Blank or non-string values fail here just like missing ones, with the argument name in the
   * message.
   */
  private fun requiredString(args: JsonNode, name: String): String =
    optionalString(args, name) ?: throw ToolException("$name is required.")

  /**
   * Only numeric nodes are read, so a string such as "30" gives null and the caller's default
   * applies.
   */
  private fun optionalInt(args: JsonNode, name: String): Int? =
    args[name]?.takeIf { it.isNumber }?.asInt()

  /**
   * A non-array gives an empty list. Non-string or blank items are dropped, so ["a", "", 3] gives
   * ["a"].
   */
  private fun stringList(args: JsonNode, name: String): List<String> =
    args[name]?.takeIf { it.isArray }?.mapNotNull { item ->
      item.takeIf { it.isString }?.asString()?.trim()?.takeIf { it.isNotEmpty() }
    } ?: emptyList()

  /**
   * Shared by all instances. fb_run filters its event stream against this set, and renderVerdict
   * handles the same three types.
   */
  companion object {
    /** Run event types that fb_run keeps as its answer. */
    internal val runStateTypes = setOf("result", "running", "stopped")
  }
}
