package app.routes

import com.altatix.cli.IdleWatch
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline

/**
 * Installs [watch] on this application: every call is run through
 * [IdleWatch.runTracked] from the [ApplicationCallPipeline.ApplicationPhase.Setup]
 * phase onwards, so the whole remaining pipeline (`proceed()`) counts as
 * one tracked operation.
 */
fun Application.installIdleWatch(watch: IdleWatch) {
    intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
        // proceed() runs inside the lambda so every later phase, including routing and the
        // response, falls within the tracked operation.
        watch.runTracked { proceed() }
    }
}
