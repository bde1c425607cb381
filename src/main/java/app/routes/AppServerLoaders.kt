/*
 * Loads data for AppServer by passing each request on to one of its services: workspace, retry
 * policy, diff, query or event. Work that blocks, such as reading environment paths or listing
 * Swift checkout folders, runs on the IO dispatcher through runInterruptible, so cancelling the
 * caller interrupts it.
 */
package app.routes

import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TreeResponse
import com.altatix.datasource.connection.ConnectionView
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// AppServer's loaders over the workspace, evidence, connections and test services. They join the
// build as those services do.
suspend fun AppServer.fetchFiles(): List<String> = getWorkspaceManager().fetchTree().files
suspend fun AppServer.fetchEvidence(request: EvidenceRequest): List<LinkEvidence> = getRetryPolicy().fetch(request)

suspend fun AppServer.loadEnvPaths(): List<Path> = runInterruptible(Dispatchers.IO) { collectEnvPaths() }

private fun AppServer.collectEnvPaths(): List<Path> {
    return EnvPathSplitter.instance.toPathList(EnvPathSplitter.instance.pathValues(System.getenv()))
}

suspend fun AppServer.loadCheckoutDirs(): List<Path> = runInterruptible(Dispatchers.IO) { findCheckoutDirs() }

// Swift package checkouts of the workspace plus those in Xcode's DerivedData.
private fun AppServer.findCheckoutDirs(): List<Path> {
    val workspaceDir = getWorkspaceManager().rootPath()
    val packageCheckouts = if (workspaceDir == null) {
        emptyList()
    } else {
        // The root always comes first, so its own checkouts are listed even when no lines are
        // read.
        val dirs = mutableListOf(workspaceDir)
        // Each line read is resolved against the root and its parent folder is kept: a line
        // "pkg/Package.swift" gives root/pkg.
        readLines("Package.swift")
            .mapNotNull { workspaceDir.resolve(it).parent }
            .forEach { dirs.add(it) }
        // These candidates are never checked for existence, so callers may get paths that are
        // missing.
        dirs.map { it.resolve(".build/checkouts") }
    }

    val derivedData = Path.of(System.getProperty("user.home"), "Library/Developer/Xcode/DerivedData")
    val xcodeCheckouts = if (Files.isDirectory(derivedData)) {
        // The list is built inside use, before the stream closes; every DerivedData entry, folder
        // or not, gets its SourcePackages/checkouts path.
        Files.newDirectoryStream(derivedData).use { stream ->
            stream.map { it.resolve("SourcePackages/checkouts") }
        }
    } else {
        emptyList()
    }

    return packageCheckouts + xcodeCheckouts
}

suspend fun AppServer.loadConnections(scope: CoroutineScope): List<ConnectionView> =
    getDiffService().fetchConnections()

suspend fun AppServer.loadWorkspace(): TreeResponse =
    getWorkspaceManager().fetchTree()

suspend fun AppServer.loadFileNames(): List<String> =
    getWorkspaceManager().fetchTree().files

suspend fun AppServer.loadTestProject(projectName: String): TestProjectResponse =
    getQueryService().fetchProject(projectName)

suspend fun AppServer.loadTestWeb(packageName: String): String =
    getEventService().fetchSetup(packageName).web
