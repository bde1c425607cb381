package com.altatix.cli.license

import app.UserFacingException
import app.routes.AnnouncementParser
import app.routes.KeyPairStore
import app.routes.KeyringCredentialStore
import app.routes.LicenseStore
import app.routes.LicenseVerifier
import app.routes.PictureCache
import app.routes.PkceUtil
import com.altatix.client.Json
import com.altatix.license.DesktopFeature
import com.altatix.license.DesktopFeatureClick
import com.altatix.license.DesktopLaunch
import com.altatix.license.DeviceProof
import com.altatix.license.ReviewScoreShare
import com.altatix.notification.Announcement
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.PublicKey
import java.time.Clock
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException

/** Local entitlement gate backed by a recurring online license check. */
class LicenseGate(
    data: Path,
    publicKey: PublicKey? = LicenseSettings.loadPublicKey(),
    required: Boolean = System.getenv("WTFCODE_LICENSE_REQUIRED") == "true",
    developmentLaunch: Boolean = System.getenv("WTFCODE_DEVELOPMENT") == "true",
    loginTest: Boolean = System.getenv("WTFCODE_DEV_LOGIN_TEST") == "true",
    previewKey: PublicKey? = null,
    accountUrl: String? = LicenseSettings.readResource("license-account-url.txt") ?: System.getenv("WTFCODE_ACCOUNT_URL"),
    // Account pages a saved license may be moved over from.
    previousAccountUrls: List<String> = LicenseSettings.readPreviousUrls(),
    private val clock: Clock = Clock.systemUTC(),
    private val localBuild: Boolean = LicenseSettings.isLocalBuild(),
    private val keyring: KeyPairStore = KeyringCredentialStore,
    private val ticks: () -> Long = System::nanoTime,
    // The desktop app's launch; null elsewhere.
    private val desktopLaunch: DesktopLaunch? = null,
) {
    private val required = required
    /**
     * A development launch needs a local build, the dev flag, no public key given, and no required
     * flag.
     */
    private val developmentLaunch = localBuild && developmentLaunch && publicKey == null && !required
    /** Verifies signed checks; a development launch may use a preview key instead. */
    private val licenseKey = publicKey ?: if (this.developmentLaunch) {
        previewKey ?: System.getenv("WTFCODE_DEV_LICENSE_PUBLIC_KEY")?.let(LicenseVerifier::parsePublicKey)
    } else {
        null
    }
    private val loginPreviewDir = data.resolve("login-preview")
    private val loginPreviewEnabledFile = loginPreviewDir.resolve("enabled")
    @Volatile
    private var loginTestEnabled = this.developmentLaunch && (loginTest || Files.exists(loginPreviewEnabledFile))
    private val publicKeyGiven = publicKey != null
    /**
     * A development launch keeps its license and pictures apart from the real data folder.
     */
    private val installedLicenseStore = LicenseStore(if (this.developmentLaunch) loginPreviewDir else data)
    private val pictureStore = PictureCache(if (this.developmentLaunch) loginPreviewDir else data)
    private val account = LicenseAccount.create(accountUrl ?: if (this.developmentLaunch) "http://localhost:8080/account" else null, this.developmentLaunch)
    private val previousAccountUrls = previousAccountUrls.map(String::trim).filter(String::isNotEmpty).toSet()
    /** Desktop only: where the user's usage-sharing choice is stored. */
    private val desktopUsageFile = data.resolve("share-desktop-usage")
    /** Desktop only: read at start; whether the saved usage-sharing id differs from this launch's id. */
    private val desktopUsageShared = hasDifferentDesktopId()
    /** Clicks waiting to go out; trySend drops them while the queue is full. */
    private val clickQueue = Channel<QueuedClick>(128)
    /** Who is signed in, as the last online check reported. */
    @Volatile
    private var profile: Profile? = null
    /**
     * This guards installedLicense, keyPair, lastStatus, pendingChallenge and the expiry fields,
     * which are only touched inside runLocked.
     */
    private val requestLock = Mutex()
    @Volatile
    private var nextCheckNanos: Long? = null
    private var installedLicense: InstalledLicense? = null
    private var keyPair: KeyPair? = null
    private var lastStatus: LicenseStatus? = null

    private val decisionFlow = MutableStateFlow<Decision?>(null)

    // Announcements from the last online check.
    private val announcementsFlow = MutableStateFlow<List<Announcement>>(emptyList())
    val announcements: StateFlow<List<Announcement>> = announcementsFlow.asStateFlow()

    /**
     * Each new decision cancels the previous wait, because transformLatest restarts on every
     * value. A valid enforced status turns into an invalid "Checking" status once its deadline
     * passes on the ticks clock. If the deadline has already passed, only the invalid status is
     * emitted.
     */
    val statusFlow: Flow<LicenseStatus> = decisionFlow.filterNotNull().transformLatest { (status, deadline) ->
        if (deadline == null) {
            emit(status)
        } else {
            // Ticks are compared by their difference, never directly, so wrap-around of nanoTime
            // values stays harmless.
            val remaining = deadline - ticks()
            if (remaining > 0) {
                emit(status)
                kotlinx.coroutines.delay(remaining.nanoseconds)
            }
            emit(status.copy(valid = false, message = "Checking your subscription online."))
        }
    }

    fun isDevelopmentLaunch(): Boolean = developmentLaunch

    /** Whether this build asks for sign-in at all. */
    fun needsLogin(): Boolean = !localBuild || required || publicKeyGiven || loginTestEnabled

    /**
     * Desktop only: true when sign-in is asked for and configured and this is
     * a desktop launch.
     */
    fun isDesktopReady(): Boolean =
        desktopLaunch != null && needsLogin() && licenseKey != null && account != null

    /** Whether this launch reports its usage: sharing is on and the desktop app is ready. */
    fun isDesktopUsageActive(): Boolean = desktopUsageShared && isDesktopReady()

    /** True once sign-in can start: the conditions [startSignIn] checks. */
    fun isSignedInReady(): Boolean = needsLogin() && licenseKey != null && account != null

    fun nextCheckDelay(): Long {
        val nextCheck = nextCheckNanos ?: return CACHED_STATUS_RECHECK_MS
        // The wait is clamped to 100..30000 ms. For example, a check 2.5 s away gives 2500, and
        // one already overdue gives 100.
        return TimeUnit.NANOSECONDS.toMillis(nextCheck - ticks()).coerceIn(100, CACHED_STATUS_RECHECK_MS)
    }

    /**
     * A published status and, for a valid enforced one, when its verified
     * check expires on the [ticks] clock.
     */
    private data class Decision(val status: LicenseStatus, val deadline: Long?)

    /**
     * The mutex is held across blocking I/O. runInterruptible lets cancellation interrupt that
     * work.
     */
    private suspend fun <T> runLocked(block: () -> T): T = requestLock.withLock {
        runInterruptible(Dispatchers.IO, block)
    }

    private fun publishStatus(status: LicenseStatus): LicenseStatus {
        // Only a valid enforced status carries a deadline.
        decisionFlow.value = Decision(status, if (status.enforced && status.valid) expiresAtNanos else null)
        return status
    }

    suspend fun currentStatus(): LicenseStatus = runLocked { checkStatusSafely() }

    suspend fun isValid(): Boolean = if (!needsLogin()) true else currentStatus().valid

    suspend fun currentMessage(): String = currentStatus().message

    suspend fun requireValid() {
        val status = currentStatus()
        // A refusal is for the person at the terminal: Main reports it with exit code 1.
        if (!status.valid) throw UserFacingException(status.message)
    }

    /** True when the usage-sharing file holds an id. */
    suspend fun hasInstalledLicense(): Boolean = runInterruptible(Dispatchers.IO) {
        hasLocalLicense()
    }

    /** Stores or clears the desktop usage-sharing choice. */
    suspend fun setDesktopUsageSharing(enabled: Boolean) {
        runLocked { applyDesktopUsage(enabled) }
    }

    /** Whether this installation has turned review-score sharing on. */
    suspend fun isReviewScoreSharing(): Boolean = runInterruptible(Dispatchers.IO) {
        reviewScoresExist()
    }

    /** Stores or clears the review-score sharing choice. */
    suspend fun setReviewScoreSharing(enabled: Boolean): Comparable<*> = runLocked { applyReviewScores(enabled) }

    /** The review scores as they would be sent. */
    fun reviewScoresJson(share: ReviewScoreShare): String = Json.write(share)

    /** Sends the review scores with the live credential and returns when they were taken. */
    suspend fun postReviewScores(share: ReviewScoreShare): Long {
        require(isReviewScoreSharing()) { "Turn on Share review scores with my team in Settings first." }
        val acct = requireNotNull(account) { "Sharing review scores needs a signed-in app." }
        val pair = runLocked { sharePair() } ?: throw IllegalArgumentException("Sign in to share review scores.")
        val status = try {
            runInterruptible(Dispatchers.IO) {
                // The callback lets the sender stop if sharing is turned off meanwhile; a null
                // status means that happened.
                acct.sendReviewScore(pair.first, pair.second, share) { reviewScoresPresent() }
            }
        } catch (e: IOException) {
            // Network failures reach the caller as IllegalArgumentException with a classified
            // message.
            throw IllegalArgumentException(AccountUnreachable.describe(e))
        }
        requireNotNull(status) { "Sharing was turned off before anything was sent." }
        require(status in 200..299) { "The account service did not take the scores (status $status)." }
        return clock.millis()
    }

    /** Reports this app launch once a valid status is out, while usage sharing is on. */
    suspend fun syncDesktopUsage() {
        // desktopUsageShared was computed once, at construction.
        if (desktopUsageShared && isDesktopReady()) {
            // This suspends until some status is valid.
            statusFlow.first { it.valid }
            retryWithBackoff { acct, renewal, key, launch ->
                acct.sendAppOpen(renewal, key, launch, ::hasDifferentDesktopId)
            }
        }
    }

    /** Posts queued clicks in the background, one at a time per renewal lineage. */
    suspend fun flushClicks() {
        if (!(desktopUsageShared && isDesktopReady())) return
        for (first in clickQueue) {
            // Settle for a moment so rapid actions coalesce into one request.
            delay(FEATURE_FLUSH_DELAY_MILLIS)
            val batch = buildList {
                add(first)
                // Takes at most FEATURE_MAX_BATCH clicks without waiting, stopping early when the
                // queue is empty.
                while (size < FEATURE_MAX_BATCH) add(clickQueue.tryReceive().getOrNull() ?: break)
            }
            // Clicks are grouped by the renewal they were queued under. pairFor drops a group
            // whose renewal is no longer live.
            for ((renewal, clicks) in batch.groupBy({ it.renewal }, { it.event })) {
                retryWithBackoff(renewal) { acct, currentRenewal, key, launch ->
                    acct.sendFeatureClicks(
                        currentRenewal,
                        key,
                        launch,
                        clicks,
                        ::hasDifferentDesktopId
                    )
                }
            }
        }
    }

    /**
     * Sends with the live credential, up to three tries with growing pauses;
     * stops as soon as the credential is gone or no longer [expectedRenewal].
     */
    private suspend fun retryWithBackoff(
        expectedRenewal: String? = null,
        send: (LicenseAccount, String, KeyPair, DesktopLaunch) -> Boolean,
    ) {
        val launch = desktopLaunch ?: return
        val acct = account ?: return
        // The credential is re-read before every try, so a sign-out between tries stops the loop.
        // The pauses are 5 s, then 10 s, with none after the third try. Exceptions other than the
        // two caught here propagate.
        repeat(3) { attempt ->
            val pair = runLocked { pairFor(expectedRenewal) } ?: return
            val sent = try {
                runInterruptible(Dispatchers.IO) { send(acct, pair.first, pair.second, launch) }
            } catch (_: IOException) {
                false
            } catch (_: JacksonException) {
                false
            }
            if (sent) return
            if (attempt < 2) delay(5000L * (attempt + 1))
        }
    }

    /** Cached avatar of the signed-in profile. */
    suspend fun loadPicture(): PictureCache.CachedPicture? {
        val picture = profile?.picture ?: return null
        return runInterruptible(Dispatchers.IO) { pictureStore.load(picture) }
    }

    /** Turns the dev-only sign-in preview on or off and checks the status again. */
    suspend fun setLoginTestEnabled(enabled: Boolean): LicenseStatus = runLocked { applyLoginTest(enabled) }

    /** Begins Google sign-in for the local callback and returns the account page URL. */
    suspend fun startSignIn(port: Int, signup: Boolean): String = runLocked { buildSignInUrl(port, signup) }

    /** Stores the one-time handoff from the local callback and verifies its subscription check. */
    suspend fun completeSignIn(token: String, challenge: String): LicenseStatus = runLocked { finishSignIn(challenge, token) }

    suspend fun recordFeature(feature: DesktopFeature) {
        if (!(desktopUsageShared && isDesktopReady())) return
        runLocked { enqueueClick(feature) }
    }

    /**
     * Only local store I/O failures become a status. Other exceptions escape without publishing.
     */
    private fun checkStatusSafely(): LicenseStatus {
        val status = try {
            resolveStatus()
        } catch (e: IOException) {
            LicenseStatus(
                needsLogin(),
                false,
                "Could not read or save the local license. Check the app data folder.",
                developmentLaunch,
                licenseKey != null && account != null
            )
        }
        return publishStatus(status)
    }

    // Whether the usage-sharing file holds a readable id.
    private fun hasLocalLicense(): Boolean = readDesktopId() != null

    private fun reviewScoresExist(): Boolean = Files.exists(reviewScoresFile)

    private fun reviewScoresPresent(): Boolean = Files.exists(reviewScoresFile)

    /**
     * A missing file, or content that is not exactly a UUID, gives null.
     */
    private fun readDesktopId(): UUID? = runCatching { UUID.fromString(Files.readString(desktopUsageFile)) }.getOrNull()

    private fun hasDifferentDesktopId(): Boolean {
        val launch = desktopLaunch ?: return false
        val desktopId = readDesktopId()
        return desktopId != null && desktopId != launch.id
    }

    /**
     * The stored renewal handle and the key pair it was issued for, only while
     * the last check was valid.
     */
    private fun sharePair(): Pair<String, KeyPair>? {
        val renewal = installedLicense?.renewal ?: return null
        val pair = keyPair ?: return null
        val status = lastStatus ?: return null
        // Unlike pairFor, this ignores the desktop usage id.
        return if (!status.valid) null else renewal to pair
    }

    /**
     * The live renewal handle and key pair for usage reports, while the last
     * check was valid and usage sharing is on; null when [expectedRenewal] is
     * given and is no longer the live renewal.
     */
    private fun pairFor(expectedRenewal: String? = null): Pair<String, KeyPair>? {
        val renewal = installedLicense?.renewal ?: return null
        val pair = keyPair ?: return null
        val status = lastStatus ?: return null
        if (!status.valid) return null
        // Requires usage sharing for this launch, plus a matching renewal when one is expected.
        if (!hasDifferentDesktopId() || (expectedRenewal != null && renewal != expectedRenewal)) return null
        return renewal to pair
    }

    private fun enqueueClick(feature: DesktopFeature) {
        val renewal = installedLicense?.renewal ?: return
        if (lastStatus?.valid == true && hasDifferentDesktopId()) {
            // Each click gets a fresh random id. When 128 clicks are already queued, the new one
            // is dropped.
            clickQueue.trySend(QueuedClick(renewal, DesktopFeatureClick(UUID.randomUUID(), feature.key)))
        }
    }

    private fun applyDesktopUsage(enabled: Boolean) {
        if (enabled) {
            require(isDesktopReady()) { "Usage sharing needs a signed-in desktop app." }
            Files.createDirectories(desktopUsageFile.parent)
            // This writes this launch's id, so hasDifferentDesktopId stays false until a launch
            // with another id.
            Files.writeString(desktopUsageFile, requireNotNull(desktopLaunch).id.toString())
        } else {
            Files.deleteIfExists(desktopUsageFile)
        }
        // The usage flag is forced off in both the cached and the published status until the next
        // buildStatus.
        lastStatus = lastStatus?.copy(desktopUsage = false)
        decisionFlow.value = decisionFlow.value?.let {
            it.copy(status = it.status.copy(desktopUsage = false))
        }
    }

    /**
     * The result is Comparable<*> because one branch yields a Path and the other a Boolean.
     */
    private fun applyReviewScores(enabled: Boolean): Comparable<*> =
        if (enabled) {
            require(isSignedInReady()) { "Sharing review scores needs a signed-in app." }
            Files.createDirectories(reviewScoresFile.parent)
            // The file stays empty; only its existence turns sharing on.
            Files.writeString(reviewScoresFile, "")
        } else {
            Files.deleteIfExists(reviewScoresFile)
        }

    private fun applyLoginTest(enabled: Boolean): LicenseStatus {
        require(developmentLaunch) { "Login testing is available only in a development launch." }
        if (enabled) {
            Files.createDirectories(loginPreviewDir)
            // The saved license is wiped only on the off-to-on switch; re-enabling keeps an
            // existing preview sign-in.
            if (!loginTestEnabled) {
                // Start the preview signed out.
                installedLicenseStore.save(InstalledLicense())
                clearProfile()
            }
            Files.writeString(loginPreviewEnabledFile, "")
        } else {
            Files.deleteIfExists(loginPreviewEnabledFile)
        }
        loginTestEnabled = enabled
        // Resets the sign-in and the cached check so resolveStatus checks afresh right away.
        pendingChallenge = null
        nextCheckNanos = null
        lastStatus = null
        return publishStatus(resolveStatus())
    }

    // PKCE verifier of the sign-in in progress, and when it stops being accepted.
    private var pendingChallenge: String? = null
    /**
     * While zero, every sign-in callback fails the expiry check.
     */
    private var challengeExpirySeconds = 0L
    // When the last verified check expires, on the [ticks] clock.
    private var expiresAtNanos: Long? = null
    private val reviewScoresFile = data.resolve("share-review-scores")

    private fun clearProfile() {
        profile = null
        pictureStore.clear()
    }

    private fun buildSignInUrl(port: Int, signup: Boolean): String {
        require(needsLogin() && licenseKey != null && account != null) {
            "Configure the license public key and account page to use Google sign-in."
        }
        val verifier = PkceUtil.newVerifier()
        pendingChallenge = verifier
        challengeExpirySeconds = clock.instant().epochSecond + CHALLENGE_VALIDITY_SECONDS
        val challenge = PkceUtil.challengeFor(verifier)
        // The parameters go in the URL fragment, which browsers do not send to the server.
        return "${account.page}#challenge=$challenge&port=$port&mode=${if (signup) "signup" else "login"}"
    }

    // Checks the callback against the pending challenge, then saves a new
    // device key pair and the renewal handle the account service returns.
    private fun finishSignIn(challenge: String, token: String): LicenseStatus {
        val expected = pendingChallenge
        // The verifier is stored, not the challenge, so the incoming challenge is recomputed from
        // it. Expiry is strict: at exactly challengeExpirySeconds the attempt is refused.
        require(
            needsLogin() && expected != null && clock.instant().epochSecond < challengeExpirySeconds &&
                PkceUtil.challengeFor(expected) == challenge && PkceUtil.codePattern().matches(token)
        ) { "Start sign-in again in the app." }
        val acct = requireNotNull(account)
        val proofPair = DeviceProof.generate()
        val publicKey = DeviceProof.encodePublicKey(proofPair.public.encoded)
        try {
            // The key pair is saved before the exchange, so the public key sent can later be found
            // by loadKeyPair.
            keyring.saveKeyPair(proofPair)
        } catch (e: IOException) {
            throw IllegalArgumentException("Unlock the operating system credential store and try again.")
        }
        val renewal = try {
            acct.exchangeForRenewal(token, expected, publicKey)
        } catch (e: IOException) {
            System.err.println(
                "Sign-in: the account service at ${acct.page.host} could not be reached. " +
                    AccountUnreachable.describeChain(e)
            )
            throw IllegalArgumentException(AccountUnreachable.describe(e))
        }
        installedLicenseStore.save(InstalledLicense(publicKey = publicKey, renewal = renewal, account = acct.page.toString()))
        // The challenge is cleared only after success, so a failed exchange can be retried within
        // the window.
        pendingChallenge = null
        // Forces resolveStatus to go online instead of serving the cached decision.
        nextCheckNanos = null
        keyPair = proofPair
        return publishStatus(resolveStatus())
    }

    // Keeps serving the last valid status while its verified check has not
    // expired, and checks again sooner.
    private fun fallbackStatus(
        lastGood: LicenseStatus?,
        checkedAt: Long,
        offline: LicenseStatus
    ): LicenseStatus {
        val lease = expiresAtNanos
        // For example, with the lease 120 s away the retry comes after 30 s. With the lease 10 s
        // away, the retry comes when the lease ends.
        if (lastGood != null && lease != null && lease - ticks() > 0L) {
            val retryAt = checkedAt + TimeUnit.SECONDS.toNanos(REFRESH_RETRY_SECONDS)
            nextCheckNanos = if (lease - retryAt > 0L) retryAt else lease
            return lastGood
        }
        return offline
    }

    private fun resolveStatus(): LicenseStatus {
        if (!needsLogin()) return buildStatus(true, "Login is skipped for this build.")
        val licenseKey = licenseKey ?: return buildStatus(
            false,
            if (developmentLaunch) "Set WTFCODE_DEV_LICENSE_PUBLIC_KEY and restart dev to test Google sign-in." else "The license public key is missing."
        )
        val acct = account ?: return buildStatus(false, "The account service is not configured.")
        val current = installedLicenseStore.read()
        val migrated = LicenseSettings.migrateLicense(current, acct.page.toString(), previousAccountUrls)
        // If the conditional save does not go through, the code re-reads whatever is stored now.
        val installedNow = if (migrated == null) current else if (installedLicenseStore.save(migrated, current)) migrated else installedLicenseStore.read()
        val renewal = installedNow.renewal
        // A missing renewal, a malformed public key, or a license saved for another account page
        // all ask for sign-in, flagged.
        if (renewal == null || !DeviceProof.isWellFormed(installedNow.publicKey) || acct.page.toString() != installedNow.account) return buildStatus(false, "Sign in with Google on this installation.", flagged = true)
        // The time is taken before the network call, so the deadline is counted from the request
        // and errs early.
        val now = ticks()
        // The cached decision may short-circuit only the exact installed
        // credential; a superseded one must never skip its renewal.
        if (installedLicense == installedNow && nextCheckNanos?.let { it - now > 0L } == true) lastStatus?.let { return it }
        // Only keep serving the old decision when it was valid for the same
        // installed credential. A superseded credential must never inherit its
        // validity through a failed check.
        val serveableDiscarded = lastStatus?.takeIf { it.valid && installedLicense == installedNow }
        if (installedLicense != installedNow) {
            // A different credential needs its own key pair.
            keyPair = null
        }
        installedLicense = installedNow
        // Do not check again for a few seconds, whatever the outcome.
        nextCheckNanos = now + TimeUnit.SECONDS.toNanos(ONLINE_CHECK_BACKOFF_SECONDS)
        // The cached status is cleared during the check, so an exception that escapes the catches
        // below leaves nothing stale behind.
        lastStatus = null

        val status = try {
            // The key pair is loaded from the keyring only when none is cached. A keyring
            // IOException lands in the offline branch below.
            val currentPair = keyPair ?: keyring.loadKeyPair(installedNow.publicKey).also { keyPair = it }
            val result = acct.renew(renewal, currentPair)
            when (result.response.statusCode()) {
                200 -> {
                    val body = Json.mapper.readTree(result.response.body())
                    val license = LicenseVerifier.verifyClaims(
                        body.path("license").asString(""),
                        licenseKey,
                        result.nonce,
                        installedNow.publicKey,
                        MAX_CHECK_CLOCK_SKEW_SECONDS
                    )
                    if (license == null) {
                        buildStatus(false, "The account service returned an invalid subscription check.")
                    } else {
                        profile = body.path("email").asString("").ifBlank { null }?.let {
                            Profile(
                                email = it,
                                name = body.path("name").asString("").ifBlank { null },
                                picture = body.path("picture").asString("").ifBlank { null }
                            )
                        }
                        // Announcements come with every online check.
                        announcementsFlow.value = AnnouncementParser.parseAnnouncements(body)
                        // The lifetime comes from the signed claims, but it is measured on the
                        // local ticks clock rather than the wall clock. For example, issuedAt 1000
                        // and expiresAt 4600 give 3600 s, so the check expires at now + 3600 s and
                        // is renewed at now + 1800 s.
                        val lifetimeNanos = TimeUnit.SECONDS.toNanos(license.expiresAt - license.issuedAt)
                        val deadline = now + lifetimeNanos
                        expiresAtNanos = deadline
                        nextCheckNanos = now + (lifetimeNanos / 2)
                        // A renewal that took longer than the whole lifetime comes back already
                        // expired.
                        if (deadline - ticks() > 0) {
                            buildStatus(true, "Subscription checked online.", license.expiresAt)
                        } else {
                            buildStatus(false, "The subscription check expired. Reconnecting.")
                        }
                    }
                }
                401 -> {
                    // The stored license is cleared only if it still equals the credential that
                    // was just checked.
                    installedLicenseStore.save(InstalledLicense(), installedNow)
                    clearProfile()
                    buildStatus(false, "This installation is no longer signed in. Sign in with Google again.")
                }
                // Unlike other failures, 402 never falls back to the last good status.
                402 -> buildStatus(false, "An active subscription is required. Sign in to manage billing.")
                else -> fallbackStatus(serveableDiscarded, now, buildStatus(false, "Connect to the account service to verify your subscription."))
            }
        } catch (_: IOException) {
            fallbackStatus(serveableDiscarded, now, buildStatus(false, "Connect to the account service and unlock your operating system credential store."))
        } catch (_: JacksonException) {
            fallbackStatus(serveableDiscarded, now, buildStatus(false, "The account service returned an unreadable subscription check."))
        }
        lastStatus = status
        return status
    }

    /** The display view, decorated with whatever the account service has said. */
    private fun buildStatus(
        valid: Boolean,
        message: String,
        expiresAt: Long? = null,
        flagged: Boolean = false
    ): LicenseStatus {
        // The profile is shown only with a valid status while sign-in is asked for.
        val shown = profile.takeIf { valid && needsLogin() }
        return LicenseStatus(
            needsLogin(),
            valid,
            message,
            developmentLaunch,
            licenseKey != null && account != null,
            expiresAt,
            flagged,
            shown?.email,
            shown?.name,
            pictureStore.pictureUrl(shown?.picture),
            desktopUsage = shown != null && desktopUsageShared && hasDifferentDesktopId()
        )
    }

    /**
     * The renewal recorded here is the one live when the click was queued.
     */
    private data class QueuedClick(val renewal: String, val event: DesktopFeatureClick)

    companion object LicenseSettings {
        // Minimum wait before the next online check.
        private const val ONLINE_CHECK_BACKOFF_SECONDS = 5L
        // Retry soon after a failed check while the last verified one is still current.
        private const val REFRESH_RETRY_SECONDS = 30L
        // One day, in seconds, handed to the claims verifier.
        private const val MAX_CHECK_CLOCK_SKEW_SECONDS = 24 * 60 * 60L
        // How long a sign-in attempt may stay open before it stops being accepted.
        private const val CHALLENGE_VALIDITY_SECONDS = 30 * 60L
        // Longest wait [nextCheckDelay] returns.
        private const val CACHED_STATUS_RECHECK_MS = 30_000L
        private const val FEATURE_FLUSH_DELAY_MILLIS = 1000L
        private const val FEATURE_MAX_BATCH = 32

        /**
         * The bundled resource wins. The environment key is read only on a local build, and a
         * blank key counts as none.
         */
        private fun loadPublicKey(): PublicKey? =
            (readResource("license-public-key.txt") ?: System.getenv("WTFCODE_LICENSE_PUBLIC_KEY")?.takeIf { isLocalBuild() })?.takeIf(String::isNotBlank)
                ?.let(LicenseVerifier::parsePublicKey)
        private fun isLocalBuild(): Boolean = readResource("license-local-build.txt") == "local"
        /**
         * The leading slash resolves from the classpath root, and the text is trimmed.
         */
        private fun readResource(name: String): String? = LicenseGate::class.java.getResourceAsStream("/$name")?.bufferedReader()?.use { it.readText().trim() }
        /**
         * Entries are split on commas or newlines; blanks are removed when the set is built.
         */
        private fun readPreviousUrls(): List<String> = (readResource("license-account-url-previous.txt") ?: System.getenv("WTFCODE_ACCOUNT_URL_PREVIOUS").orEmpty()).split(',', '\n')
        /**
         * This returns null when nothing should move. A license with a renewal saved under a
         * listed previous page gets the current page.
         */
        fun migrateLicense(installed: InstalledLicense, currentAccount: String, previousAccounts: Set<String>): InstalledLicense? =
            installed.takeIf { it.renewal != null && it.account != currentAccount && it.account in previousAccounts }?.copy(account = currentAccount)
    }
}
