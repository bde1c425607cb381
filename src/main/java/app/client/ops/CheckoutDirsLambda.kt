/*
 * Lists candidate package checkout folders without checking that they exist, running the blocking
 * filesystem work on the IO dispatcher.
 */
package app.client.ops

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class CheckoutDirsLambda(
    private val reviewController: ReviewController
) {
    /**
     * runInterruptible lets cancelling the calling coroutine interrupt the blocking directory
     * listing.
     */
    suspend fun runCheckoutDirs(): List<Path> = runInterruptible(Dispatchers.IO) {
        findCheckoutDirs()
    }

    // SwiftPM checkouts of the workspace and of every Package.swift folder, plus Xcode's DerivedData checkouts
    private fun findCheckoutDirs(): List<Path> {
        // With no workspace root only DerivedData entries remain; manifest paths whose parent is
        // null are dropped.
        val packageDirs = reviewController.workspaceManager.rootPath()
            ?.let { workspace ->
                listOf(workspace) + reviewController.findFiles("Package.swift")
                    .mapNotNull { relative -> workspace.resolve(relative).parent }
            }
            ?: emptyList()
        val derivedDataRoot = Path.of(System.getProperty("user.home"), "Library/Developer/Xcode/DerivedData")
        val derivedDataDirs = if (derivedDataRoot.isDirectory()) {
            // use closes the stream once mapping ends, so every entry is read before returning.
            Files.newDirectoryStream(derivedDataRoot).use { stream ->
                stream.map { project -> project.resolve("SourcePackages/checkouts") }
            }
        } else {
            emptyList()
        }
        return packageDirs
            .map { it.resolve(".build/checkouts") } + derivedDataDirs
    }
}
