package app.routes

import com.altatix.cli.runner.ApiAppStarter
import com.altatix.demo.video.VideoDemos
import com.altatix.mcp.McpService
import app.service.RefactorService
import com.altatix.cli.review.HeadStatuses
import com.altatix.cli.review.ReviewEvidence
import com.altatix.codereview.github.EvidenceBranch
import com.altatix.codereview.github.GitHubRepo
import com.altatix.boundary.BoundaryManager
import com.altatix.cli.IdleWatch
import com.altatix.cli.controller.review.FindBugsController
import com.altatix.cli.controller.review.FindBugsSignInController
import com.altatix.cli.license.LicenseGate
import com.altatix.client.response.BuildFoundResponse
import com.altatix.impact.ImpactManager
import com.altatix.workspace.DefaultWorkspaceManager
import com.altatix.workspace.SourceFiles
import com.altatix.workspace.watch.DesktopEvents
import io.ktor.server.netty.Netty
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.Routing
import io.ktor.server.routing.application
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.withIndex
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.client.response.RecordingsResponse
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import stubs.ai.StandInChatModel
import com.altatix.debugger.watch.WatchSuggester
import com.altatix.apidoc.ApiDocManager
import io.ktor.server.application.ApplicationStopped
import com.altatix.cli.controller.run.SpeechController
import com.altatix.cli.testpilot.ApiDocsReader
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.discover.DemoSuggestions

/**
 * The one application object: the HTTP server on 127.0.0.1:[port] and the services its routes
 * share. [idleExit], when given, stops the process after that long with nobody using it.
 */
class AppServer(
    private val dataDir: Path,
    private val port: Int,
    private val licenseGate: LicenseGate,
    private val watcherIsTheDesktopApp: Boolean = false,
    private val idleExit: IdleExit? = null,
) {
    /** Where the server keeps its own files, such as the log of failed calls. */
    val serverStore: Path = dataDir.resolve("server")

    /** The license gate every `/api/` call and socket is checked against. */
    val observability: LicenseGate get() = licenseGate

    val notificationSource = NotificationSource()
    val notificationManager = ProgressTracker(notificationSource)
    val cacheClient = CacheClient()
    val workspaceManager = DefaultWorkspaceManager { AppPaths.workspaceIndexPath(dataDir, it) }
    /** Debug runs of the open folder's programs; the Go routes read its sessions and pauses too. */
    val debugRegistry = DebugRegistry { workspaceManager.root() }
    /** The one writer of the open folder's files; its edit log sits beside the folder's index. */
    val codeService = CodeService(workspaceManager) { AppPaths.workspaceIndexPath(dataDir, it).resolveSibling("edits") }
    val desktopEvents = DesktopEvents()
    // What the language tools hold about the open project: server upkeep, the C/C++ project, Go's.
    val projectState = ProjectState()
    /** The libraries the open folder's build files declare; `/api/outline` reads their `lib:` files. */
    val libraryService = LibraryService()
    /** The find-bugs sign-ins made by hand, kept beside the CLI's find-bugs files. */
    val signIns = SignInController(dataDir.resolve("find-bugs"))
    /** The runner's configurations (saved beside each folder's index) and runs; /api/origin ranks with a run's hints. */
    val runRegistry = RunClient({ AppPaths.workspaceIndexPath(dataDir, it).resolveSibling("runner.json") }, StandInChatModel())
    // The index store of the folder given at start, for the caches screen.
    private var indexStore: Path? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Binds 127.0.0.1:[port] (a taken port throws [java.net.BindException]) and returns once serving. */
    fun startServer(workspace: Path?) {
        val watch = idleExit?.let { IdleWatch.create(it.after) }
        indexStore = workspace?.let { AppPaths.workspaceIndexPath(dataDir, it) }
        val server = embeddedServer(Netty, host = "127.0.0.1", port = port) {
            runBlocking { ServerSetupBlock(watch, this@AppServer).runSetup(this@embeddedServer) }
        }
        server.start(wait = false)
        if (workspace != null) {
            scope.launch {
                runCatching { workspaceManager.openFolder(workspace, true) }
                    .onFailure { System.err.println("Could not open $workspace: ${it.message}") }
            }
        }
        if (watcherIsTheDesktopApp) {
            // The desktop app watches the folder; each line it writes says something changed.
            StdinWatcher.setListener(DesktopEventNotifier(desktopEvents)::notifyEvent)
            scope.launch {
                desktopEvents.events().debounce(300).collect {
                    runCatching { workspaceManager.rescan() }.onFailure { e -> System.err.println("Rescan failed: ${e.message}") }
                }
            }
        }
        if (watch != null && idleExit != null) {
            scope.launch { IndexWaitJob(watch, notificationSource.running, this@AppServer, idleExit).awaitIndexing(this) }
        }
        scope.launch { licenseGate.syncDesktopUsage() }
        scope.launch { licenseGate.flushClicks() }
        scope.launch { licenseGate.announcements.collect(AnnouncementCollector(this@AppServer)) }
    }

    /**
     * After a successful bind: lists the startup record among the caches and, in the background,
     * records it again when this build's is missing, so the next start is quicker.
     */
    fun scheduleStartupRecord() {
        val startup = AotStartupCache(dataDir)
        startup.report(cacheClient)
        scope.launch { runInterruptible(Dispatchers.IO) { startup.warmArchive() } }
    }

    fun registerRoutes(routing: Routing) {
        LicenseRoutes(licenseGate, port, notificationManager).registerRoutes(routing)
        PreferencesStore(dataDir).registerRoutes(routing)
        with(NotificationRoutes(notificationSource)) { routing.registerRoutes() }
        ProcessRoutes().registerRoutes(routing)
        CacheRoutes(cacheClient, indexStore?.let(::SqlDelightCacheStore), indexStore).registerRoutes(routing)
        ApiRoutes(workspaceManager, libraryService::outline, runRegistry::runHints).registerRoutes(routing)
        BrowserOpenRoutes().registerRoutes(routing)
        with(CodeRoutes(SaveActionsService())) { routing.registerRoutes() }
        CodeFileRoutes(codeService, AgentService()).registerRoutes(routing)
        FileReveal({ workspaceManager.root() }).installRoutes(routing)
        LanguageRoutes(LanguageService(workspaceManager), UpkeepService(dataDir), projectState).registerRoutes(routing)
        UsageRoutes(CloudUsageService()).registerRoutes(routing)
        InlineRoutes(InlineService()).registerRoutes(routing)
        val codemap = CodemapService(workspaceManager, dataDir)
        with(CodemapRoutes(codemap)) { routing.routes() }
        CodemapDataTreeRoutes().registerRoutes(routing)
        NavigationRoutes(NavigationService(workspaceManager)).installRoutes(routing)
        CompletionRoutes(CompletionService(workspaceManager)).registerRoutes(routing)
        TypeSortRoutes(TypeSortService(workspaceManager)).registerRoutes(routing)
        ClassDiagramRoutes(ClassDiagramService(workspaceManager)).installRoutes(routing)
        val fileViews = FileViewService(workspaceManager)
        FileViewRoutes(fileViews).registerRoutes(routing)
        SwiftFileViewRoutes(fileViews).registerRoutes(routing)
        // The structure and the build graph read the build files among the open folder's files;
        // file changes from version control are not produced yet, so that source is empty.
        val projectFiles: suspend () -> List<String> = {
            workspaceManager.root()?.let { runInterruptible(Dispatchers.IO) { SourceFiles.list(it) } }.orEmpty()
        }
        val projectStore = ProjectStore { AppPaths.workspaceIndexPath(dataDir, it).parent }
        val buildGraphs = BuildGraphService()
        val structure = StructureLoader(projectStore, buildGraphs, workspaceManager.statusFlow())
        StructureRoutes(structure, { workspaceManager.root() }, projectFiles, emptyFlow(), projectStore).register(routing)
        BuildGraphRoutes(buildGraphs, { workspaceManager.root() }, projectFiles).registerRoute(routing)
        // The builder finds its units among the folder's build files.
        val builder = BuildService()
        CompilerRoutes(builder, { workspaceManager.root() }, projectFiles).registerRoutes(routing)
        CompilerIndexRoutes(CompilerIndexService()).registerRoutes(routing)
        val bazel = BazelRoutes(BazelService(), ReportService(), EnvironmentRunRef(EnvironmentRunner(runRegistry)), { workspaceManager.root() }, projectFiles)
        with(bazel) { routing.registerRoutes() }
        // The C/C++ build-folder choice and server options are kept in the app's folder for the project.
        CppApiRoutes({ workspaceManager.root() }, { AppPaths.workspaceIndexPath(dataDir, it).resolveSibling("cpp") }, projectState).registerRoutes(routing)
        // Go build options are kept beside the folder's index, in the app's data; live goroutines come from the debugger.
        GoDiagnosticsMapper({ workspaceManager.root() }, { AppPaths.workspaceIndexPath(dataDir, it).resolveSibling("go") }, projectState, debugRegistry).installRoutes(routing)
        // Lint rules are the app's, kept in its data folder, and scan whichever folder is open.
        LinterRoutes(LinterService(dataDir.resolve("lint-rules")) { workspaceManager.root() }).registerRoutes(routing)
        val formatterSettings = FormatterSettingsService(dataDir.resolve("formatter-settings.json"))
        CodeFormatRoutes(CodeFormatter(codeService, FormatterSettingsFetcher(formatterSettings)), formatterSettings).installRoutes(routing)
        // Warning sweeps add the builder's compiler warnings; fixes are edits of the one writer of files.
        // The units found are listed again whenever the index changes.
        val found = workspaceManager.statusFlow().map {
            workspaceManager.root()?.let { root -> builder.listUnits(root, projectFiles()).map { BuildFoundResponse(it.id, it.tool, it.file, it.warnings) } }.orEmpty()
        }
        WarningRoutes(WarningService(codeService) { builder.listProblems(it) }, { workspaceManager.root() }, projectFiles, found).registerRoutes(routing)
        with(ProblemRoutes(ProblemService(), LintService())) { routing.registerRoutes() }
        with(RefactorRoutes(RefactorService(workspaceManager, codeService))) { routing.registerRoutes() }
        // README claims and diagrams are checked against the open folder and its index; documents
        // are read from the folder; PyPI look-ups answer from the project's own files (stubs/pypi).
        ReadmeRoutes(ReadmeVerifier(workspaceManager), DiagramFixer(workspaceManager)).registerRoutes(routing)
        DocumentRoutes(DocumentProcessor(), DocumentStorage(workspaceManager)).registerRoutes(routing)
        with(PythonPageRoutes(PythonPageFinder(workspaceManager))) { routing.routePythonPage() }
        with(PythonStructureRoutes(PythonPackageService(), PythonPackageLookup { workspaceManager.root() }, { workspaceManager.root() }, projectFiles)) { routing.routePythonStructure() }
        // The local history is the edit log CodeService keeps beside the folder's index.
        val history = HistoryService({ workspaceManager.root() }, { AppPaths.workspaceIndexPath(dataDir, it).resolveSibling("edits") }, dataDir.resolve("history.json"))
        CodeHistoryRoutes(history, codeService) { workspaceManager.root() }.register(routing)
        with(IdeSettingsRoutes(SettingsStore(dataDir.resolve("ide")))) { routing.registerRoutes() }
        with(ReactPreviewRoutes(ReactPreviewBuilder(workspaceManager))) { routing.routeReactPreview() }
        // Libraries, their updates and advisories; the registries and the advisory database are stand-ins.
        LibraryRoutes(libraryService, { workspaceManager.root() }, projectFiles).registerRoutes(routing)
        with(LibraryUpdatesRoutes(UpdateChecker(libraryService))) { routing.routeLibraryUpdates() }
        DependencyAdvisoryRoutes(DependencyAdvisoryService(libraryService, { workspaceManager.root() }, projectFiles)).installRoutes(routing)
        // Reach, change impact, diff callers and boundaries, all from the index's call graph.
        ReachRoutes(ReachService(workspaceManager)).registerRoutes(routing)
        val impact = ImpactManager(workspaceManager, codemap)
        with(ImpactRoutes(impact)) { routing.registerRoutes() }
        DiffAnalysisRoutes(DefaultDiffAnalyzer(), workspaceManager).registerRoutes(routing)
        BoundaryRoutes(BoundaryManager(workspaceManager)).registerRoutes(routing)
        // Review: the open folder's change over git, its tests from the index's call graph, its diff.
        with(ReviewRoutes(GitReviewService(workspaceManager, impact))) { routing.registerRoutes() }
        // Agent skills: the app's own find-bugs skill and fetched ones, installed per client in the home folder or the project.
        val skills = SkillService(dataDir.resolve("skills"), Path.of(System.getProperty("user.home")), { workspaceManager.root() }, codeService)
        with(SkillRoutes(skills, SkillFetcher(skills))) { routing.registerRoutes() }
        // Find-bugs sign-ins: the person signs in on a live headless-Chromium screen of the open folder's app.
        FindBugsSignInController(signIns, { BrowserSession() }, { workspaceManager.root() }).registerRoutes(routing)
        // Bug review of a base..head range, over find-bugs' run store, test runner and requirements.
        val findBugsDir = dataDir.toAbsolutePath().normalize().resolve("find-bugs")
        val reviewArtifacts = ArtifactStore(findBugsDir.resolve("review"), findBugsDir.resolve("trace-viewer"))
        val reviewClient = ReviewClient({ workspaceManager.root() }, findBugsDir, FindBugsRuns(findBugsDir), reviewArtifacts)
        val reviewService = ReviewService({ workspaceManager.root() }, reviewClient)
        val drafts = DraftStore()
        val agentPictures = Codec(dataDir.resolve("agent-browser").resolve("pictures"))
        // The run's evidence files and the agent's pictures; GitHub, where evidence is sent, is a stand-in.
        // The evidence markdown's health, diagram and sequence sources are not in this build.
        val evidence = ReviewEvidence(
            reviewClient, reviewArtifacts, agentPictures,
            { _, _ -> throw ApiException("HEALTH_UNAVAILABLE", "Code health is not in this build.", 503) },
            { _, _ -> throw ApiException("HEALTH_UNAVAILABLE", "Code health is not in this build.", 503) },
            { _, _ -> ReviewEvidence.RepoBranch(GitHubRepo(), EvidenceBranch()) },
            { _, _, _, _ -> "" }, { _, _ -> "" },
        )
        BugReviewRoutes(
            reviewService, reviewClient, RequirementsService(findBugsDir, RequirementsReader(findBugsDir)) { workspaceManager.root() }, drafts,
            reviewArtifacts, reviewArtifacts, null, null,
            HeadStatuses({ _, head -> reviewService.commitOf(head) }, { workspaceManager.root()?.toString() }, { _, _ -> null }),
            reviewService.refMoves(), null, evidence, reviewClient::diagnostics, reviewClient::live, null,
            // One local user: the drafts and tests are all under one token.
            Reformatter(StandInChatModel()), drafts, { "local" },
        ).installRoutes(routing)
        // Find Bugs: the same stores under <data>/find-bugs that the CLI writes alone; hunts go to
        // the AI stand-in, devices to the Maestro stand-in, fixes through the one writer.
        val findBugs = FindBugsRunner(dataDir)
        // Coding agents: one client for hunts, replayed sessions and the agent CLI's sessions
        // (`claude` on the PATH, where the run puts stubs/agent-cli) in the open folder.
        val codingAgents = AgentClient(StandInChatModel(), root = { workspaceManager.root() })
        routing.application.monitor.subscribe(ApplicationStopped) { codingAgents.close() }
        val maestro = MaestroConfig(dataDir.resolve("maestro"))
        FindBugsController(
            findBugs,
            EnvironmentSetup(EnvironmentProbe(findBugsDir, maestro.port()), maestro),
            codingAgents,
            { CliLauncher(dataDir, dataDir, port).writeLaunchersAsync() },
            findBugsDir,
            { emptyList() },
            port,
            codeService,
            { workspaceManager.root() },
            { root -> findBugs.runnerFinder().consoles(root) },
            { folder -> workspaceManager.openFolder(Path.of(folder), true).let { workspaceManager.root()?.toString() } },
            emptySet(),
        ).registerRoutes(routing)
        // MCP over /api/mcp: the Find Bugs tools over the same runner and sign-ins, and the prompts.
        val findBugsTools = FindBugsTools(
            findBugs, { workspaceManager.root() }, { emptyList() }, { root -> findBugs.runnerFinder().consoles(root) }, 50,
            { SkillService.ownText() }, signIns,
        )
        McpRoutes(McpService(listOf(findBugsTools), McpPrompts.all(), findBugsTools::buildInstructions, findBugsTools::checkWorkspace)).registerRoutes(routing)
        // Mobile flows: Maestro on a device (the stand-in answers BLOCKED), web flows in Chromium.
        MobileFlowRoutes(MobileFlowRunner(findBugsDir, maestro)) { workspaceManager.root() }.installMobileFlowRoute(routing)
        // Test pilot: projects of the open folder's app, their explores, use cases, test cases and chats,
        // kept under <data>/testpilot; pages run in headless Chromium, AI work goes to the stand-in.
        val testProjects = TestProjectStore(dataDir.toAbsolutePath().normalize().resolve("testpilot"))
        val apiDocs = ApiDocsReader(workspaceManager, ApiDocManager(workspaceManager), { AppPaths.workspaceIndexPath(dataDir, it).resolveSibling("api-doc.json") })
        val specRunner = SpecRunner(PlaywrightTest(AppPaths.findPlaywrightTest()))
        val testCases = TestCaseService(testProjects, specRunner, StandInChatModel())
        val useCases = UseCaseService(testProjects, StandInChatModel())
        TestApiController(
            testProjects, testCases, ProjectApi(testProjects, apiDocs), WebExploreService(testProjects, testCases, useCases, StandInChatModel()),
            ApiExploreService(testProjects, apiDocs), useCases, { workspaceManager.root() },
        ).registerRoutes(routing)
        val testChats = TestChatService(testProjects, testCases, specRunner, StandInChatModel()) { BrowserSession() }
        TestPilotRoutes(testChats, PathBuilder(testChats)::buildPath, ScreenFrameFlow(testChats)::screenFrameFlow).registerRoutes(routing)
        // Live screens of a page, each in its own headless Chromium; the agents' browsers, one per folder.
        ScreenshotRoute().registerRoute(routing)
        ScreenshotRoutes(codemap).install(routing)
        ScreenRoutes(FileStore()).installLiveScreenRoute(routing)
        val agentBrowsers = BrowserService()
        routing.application.monitor.subscribe(ApplicationStopped) { agentBrowsers.closeAll() }
        with(BrowserRoutes(agentBrowsers, { workspaceManager.root() }, agentPictures)) { routing.registerRoutes() }
        // Speech: espeak-ng says a text into a WAV file in the app's data.
        val speech = SpeechService(dataDir.resolve("speech"))
        SpeechController(speech).configure(routing)
        // The change page of a git range of the open folder, and its export to one HTML file.
        PresentationRoutes(PresentationClient { workspaceManager.root() }, PageCache.create(dataDir), notificationManager).installRoutes(routing)
        // Scenes, activity diagrams and walkthroughs of the open folder, from its index and code map;
        // the AI sequence diagram's note comes from the stand-in.
        val walkthroughs = WalkthroughService(workspaceManager, codemap, StandInChatModel())
        with(SceneRoutes(SceneClient(workspaceManager, codemap, walkthroughs, fileViews), TransactionRunner())) { routing.registerRoutes() }
        ActivitySceneRoutes(workspaceManager, walkthroughs).register(routing)
        WalkthroughRoutes(walkthroughs).registerRoutes(routing)
        // Video demos under <data>/video-demos: takes of a page in headless Chromium, lines said by espeak-ng, MP4 by FFmpeg.
        val videoDemos = VideoDemos(dataDir.resolve("video-demos"), speech, StandInChatModel()) { BrowserSession() }
        with(VideoDemoRoutes(videoDemos)) { routing.registerRoutes() }
        // Replay: terminal agents' transcripts (Claude Code's folder unless the settings name others),
        // imported under <data>/replay; connected and moved sessions continue in the AI stand-in.
        val replay = ReplayStore(dataDir.resolve("replay"), listOf(Path.of(System.getProperty("user.home"), ".claude", "projects")))
        ReplayRoutes(replay, codingAgents, AgentMoveService(replay, codingAgents, AgentBackend(), notificationManager)).registerRoutes(routing)
        // The demo studio under <data>/demo: jobs recorded in headless Chromium, exported by the system's FFmpeg;
        // suggestions from the open folder's pages and endpoints. The AI wording goes to the stand-in.
        // FFmpeg is linked where `wtfcode ffmpeg` links it, <data>/ffmpeg.
        val ffmpeg = FfmpegService(dataDir.resolve("ffmpeg"))
        val demos = DemoService(dataDir.resolve("demo"), ffmpeg, StandInChatModel()) { workspaceManager.root() }
        val suggestions = SuggestionsFetcher(workspaceManager, DemoSuggestions(dataDir.resolve("demo").resolve("suggestions"), StandInChatModel()))
        with(DemoStudioRoutes(demos, ffmpeg, suggestions)) { routing.registerDemoRoutes() }
        // The Chrome extension's flows under <data>/chrome-flows; their demo videos are studio jobs.
        // The video demos are the ones /api/video-demos keeps (one store under <data>/video-demos).
        val chromeFlows = ChromeFlows(dataDir.resolve("chrome-flows"))
        with(DemoRoutes(chromeFlows, DemoClient(demos, chromeFlows), videoDemos) { dataDir.resolve("chrome-flows") }) { routing.registerRoutes() }
        // LiveWire: connections between local processes, read from /proc while a live socket watches the board.
        val trafficSink = TrafficSink()
        val trafficSource = TrafficSource(onUpdate = trafficSink::rename)
        TrafficMonitor(trafficSink, trafficSource).start(scope)
        LiveWireRoutes(trafficSink, trafficSource).registerRoutes(routing)
        // The sampling tracer (/proc, and the Python sampler a launched program loads), its
        // recordings under <data>/tracer/recordings, profiles over the same samplers, trace runs in python3.
        val tracer = TraceSessionService(dataDir.resolve("tracer")) { workspaceManager.root() }
        val recordings = EvidenceStore(dataDir.resolve("tracer").resolve("recordings"), tracer)
        TracerRoutes(tracer, recordings).registerRoutes(routing)
        // Profiles of a run's process and of a configuration under the Python sampler go through the runner.
        with(ProfileRoutes(ProfileService(tracer) { id, env -> runRegistry.launchRun(id, env).pid ?: throw TracerException(409, "The run did not start.") })) { routing.registerRoutes() }
        RunnerProfileRoutes(runRegistry, tracer, notificationManager).installRoutes(routing)
        TraceRunRoutes().registerRoutes(routing)
        // The runner: runs of the open folder's commands supervised here; draft and ask go to the AI
        // stand-in; devices and Docker containers are stand-ins that answer unavailable.
        with(RunnerRoutes(runRegistry, { workspaceManager.root() }, projectFiles, notificationManager)) { routing.registerRoutes() }
        // The debugger: programs of the open folder under debugpy or delve; watch suggestions note the AI stand-in's answer.
        DebugRoutes(debugRegistry, WatchSuggester(debugRegistry, StandInChatModel()), notificationManager).registerRoutes(routing)
        routing.application.monitor.subscribe(ApplicationStopped) { debugRegistry.closeAll() }
        // Live inspect of web pages in headless Chromium (iOS and Android apps need devices: stand-ins),
        // pty shells started in the open folder, and this JVM's memory.
        val liveInspect = LiveInspectService({ workspaceManager.root() })
        routing.application.monitor.subscribe(ApplicationStopped) { liveInspect.closeAll() }
        LiveInspectRoutes(liveInspect).install(routing)
        TerminalRoutes(TerminalService({ workspaceManager.root() }, dataDir)).registerRoutes(routing)
        with(MemoryRoutes()) { routing.registerRoutes() }
        // Terraform of the open folder read from its HCL; the registry and remote state are stand-ins.
        val infraRoots = RootService { workspaceManager.root() }
        InfraRoutes(infraRoots, TerraformStateStore(infraRoots) { workspaceManager.root() }, RegistrySearchService()).registerRoutes(routing)
        // The project's env files, edited through the one writer; runs with them go through the runner.
        val environments = EnvironmentService(codeService, EnvironmentRunRef(EnvironmentRunner(runRegistry)))
        EnvironmentRoutes(environments, { workspaceManager.root() }, projectFiles, { codeService }).registerRoutes(routing)
        // Operate: Docker, Kubernetes and the cloud providers answer through their stand-ins (no engine,
        // cluster or provider here; kubeconfig contexts and the cloud connections are read for real);
        // the timeline is the open folder's git history, its summaries kept under <data>/timeline.
        DockerRoutes(DockerService()) { workspaceManager.root() ?: throw StatusException(409, "Open a folder first: its containers are listed.") }.installRoutes(routing)
        KubeRoutes(KubeService.Api()).register(routing)
        CloudRoutes(CloudApi(dataDir.resolve("cloud"))).register(routing)
        TimelineRoutes(TimelineService({ workspaceManager.root() }, StandInChatModel(), dataDir.resolve("timeline"))).registerRoutes(routing)
        // Observability: OTLP spans a run exports to a capture's loopback receiver, stored and queried;
        // Kubernetes and X-Ray sources are stand-ins that answer unavailable.
        val traces = TraceService(runRegistry)
        routing.application.monitor.subscribe(ApplicationStopped) { traces.closeAll() }
        with(ObservabilityRoutes(traces)) { routing.registerRoutes() }
        // API docs of the open folder's routes (imported specs kept under <data>/apidoc); the wording
        // of an operation's description is the AI stand-in's note. Secrets found in the folder's files.
        ApiDocRoutes(ApiDocManager(workspaceManager, dataDir.resolve("apidoc").resolve("specs"), StandInChatModel())).registerRoutes(routing)
        SecretRoutes(SecretStore { workspaceManager.root() }).registerRoutes(routing)
        // API client: requests kept per open folder beside its index, sent to the app on this machine;
        // the app is started through the runner, drafting goes through the AI stand-in.
        val apiAppStarter = ApiAppStarter(runRegistry, projectFiles, notificationManager)
        val requestUrls = UrlProvider(runRegistry, apiAppStarter) { workspaceManager.root() }
        val requests = RequestService({
            val root = workspaceManager.root() ?: throw StatusException(409, "Open a folder first.")
            AppPaths.workspaceIndexPath(dataDir, root).resolveSibling("requests")
        }, requestUrls)
        RequestRoutes(requests, RequestDrafter(StandInChatModel()), requestUrls, apiAppStarter) { workspaceManager.root()?.toString() }.registerRoutes(routing)
        // Unit tests of the open folder: pytest, go test and JUnit reports, run for real.
        val unitTests = UnitTestService(dataDir.resolve("unit-tests"))
        routing.application.monitor.subscribe(ApplicationStopped) { unitTests.closeAll() }
        UnitTestRoutes(unitTests) { workspaceManager.root() }.registerRoutes(routing)
        // Data engineering: the open folder's SQL models and SQLite files; notebooks on Jupyter kernels.
        DataEngineeringRoutes(DataEngineeringService({ workspaceManager.root() }, StandInChatModel())).registerRoutes(routing)
        val notebooks = NotebookService()
        routing.application.monitor.subscribe(ApplicationStopped) { notebooks.close() }
        NotebookRoutes(notebooks) { workspaceManager.root() }.registerRoutes(routing)
        // Databases: SQL schemas and code models of the open folder; saved connections (under <data>/database)
        // to PostgreSQL, MariaDB, SQLite and Redis; drafting a query goes to the AI stand-in, SSM tunnels to theirs.
        DatabaseRoutes(DatabaseService { workspaceManager.root() }, CodeModelService { workspaceManager.root() }, null).registerRoutes(routing)
        val databases = ConnectionManager(dataDir.resolve("database"), { workspaceManager.root() })
        val databaseQueries = com.altatix.datasource.query.QueryManager(databases)
        com.altatix.cli.controller.connect.DataSourceController(
            databases, databaseQueries, com.altatix.datasource.agent.SqlAgent(databases, StandInChatModel()),
            com.altatix.datasource.agent.IndexAdvisor(databases), IndexMeasurer(databases), RedisManager(databases), SuperSqlService(databaseQueries),
        ).installRoutes(routing)
        // Analytics: questions, their last results and dashboards, as JSON files under <data>/analytics.
        val questions = QuestionRepository(dataDir.resolve("analytics/questions"))
        AnalyticsRoutes(questions, DashboardRepository(dataDir.resolve("analytics/dashboards")), ResultRepository(dataDir.resolve("analytics/results"), questions)).registerRoutes(routing)
        // Cloud boards live with cloud providers: their stand-in answers empty lists and 503 unavailable.
        with(BoardRoutes(stubs.boards.StandInCloudBoards())) { routing.registerRoutes() }
        // Investigator: cases on questions about the open folder, kept beside its index; judgement by the AI stand-in.
        InvestigatorRoutes(InvestigatorService(workspaceManager, StandInChatModel()) { AppPaths.workspaceIndexPath(dataDir, it).resolveSibling("investigations") }).registerRoutes(routing)
        AgentRoutes(codingAgents).registerRoutes(routing)
        // SuperCanvas: boards from a prompt (the open folder's files and the AI stand-in's note), saved boards,
        // templates and assets under <data>/supercanvas; pages with change and undo.
        val canvasBoards = CanvasBoardStore(dataDir.resolve("supercanvas"))
        SuperCanvasRoutes(CanvasService({ workspaceManager.root() }, StandInChatModel()), canvasBoards).registerRoutes(routing)
        val canvasChats = CanvasChatService(StandInChatModel(), canvasBoards)
        ChatRoutes(canvasChats, canvasChats).registerRoutes(routing)
        PageRoutes(PageService(dataDir.resolve("supercanvas").resolve("pages"), StandInChatModel())).registerRoutes(routing)
        val dashboards = DashboardService({ workspaceManager.root() }, StandInChatModel())
        DashboardRoutes(dashboards).registerRoutes(routing)
        val agentNotes = NotesService(dataDir.resolve("dashboard").resolve("agent-notes.md"))
        // The agent cards read the transcripts replay reads.
        val agentCards = AgentDashboardService(replay)
        AgentDashboardRoutes(agentCards, agentNotes, ReadingService(agentNotes, StandInChatModel(), agentCards), NoteDraftService(agentNotes, StandInChatModel()), CorrectionsService(agentCards)).registerRoutes(routing)
        // AI assistant: key, settings, conversations and chat turns (SSE, resumable), usage and memory
        // under <data>/ai; answers come from the stand-in. No feature guide yet.
        AiRoutes(ChatService(dataDir.resolve("ai"), StandInChatModel()), null).registerRoutes(routing)
        // Git info, blame, files at a revision, retro and brief of the repository chosen under the open
        // folder (the folder's own until one is chosen); GitHub is a stand-in, the brief's note is the AI stand-in's.
        val repositories = RepositoryService { workspaceManager.root() }
        GitRoutes(repositories).registerRoutes(routing)
        GitInfoRoutes(GitFileStore(repositories::current)).registerRoutes(routing)
        GithubRetroRoutes(RetroService(DashboardService(repositories::current, StandInChatModel()), repositories::current)).registerRoutes(routing)
        BriefRoutes(BriefService(repositories::current, StandInChatModel())).registerRoutes(routing)
        // The code map's workflow and the scenes' stamps are kept per open folder, beside its index.
        fun folderFile(name: String): Path =
            AppPaths.workspaceIndexPath(dataDir, workspaceManager.root() ?: throw StatusException(409, "Open a folder first.")).resolveSibling(name)
        WorkflowRoutes(WorkflowStore { folderFile("codemap-workflow.md") }).install(routing)
        StampRoutes(StampService { folderFile("stamps.json") }).registerRoutes(routing)
        // The events feed (/api/events): each service's changes on one socket, and the open folder's
        // file changes (found by each re-index) numbered for resuming. Lists are read again when their
        // service's revision goes up; replays (they follow the agents' transcript files) and the agent
        // CLI's presence are outside state, read again every second.
        EventFeed(
            workspaceManager,
            ChangeLog(workspaceManager.fileChanges()),
            notificationSource,
            recordings.recordingsState.withIndex().map { (n, state) -> RecordingsResponse(state.recordings, tracer.listSessions(), n.toLong()) },
            runRegistry.runFlow(),
            demos.revision.reading { demos.listJobs() },
            chromeFlows.revision.reading { chromeFlows.list() },
            videoDemos.revision.reading { videoDemos.list() },
            builder.revision.reading { workspaceManager.root()?.let { builder.listUnits(it, projectFiles()) }.orEmpty() },
            codingAgents.revision.reading { codingAgents.sessions() },
            codemap.aiRevision.reading { codemap.explain() },
            canvasBoards.revision,
            polled { replay.listRecordings(RecordingFilter(null, null), null, 100).recordings },
            revisions { codingAgents.listProviders(false) },
            codingAgents.revision,
            reviewService.refMoves(),
        ).mountEvents(routing)
        // Version control of the chosen repository (the open folder's own until one is chosen) over the git CLI; commit messages and conflict proposals ask the stand-in.
        VcsRoutes(VcsService(repositories::current, StandInChatModel()), notificationManager).registerRoutes(routing)
    }

    companion object {
        /** The web UI's development servers, allowed to call the API from the browser. */
        val devOrigins: Collection<String> = listOf("http://localhost:5173", "http://127.0.0.1:5173")

        /** Paths the license guard lets through; the call log leaves them out too. */
        fun isExemptPath(path: String): Boolean = path in exemptPaths
    }
}
