/*
 * Runs the app-update flow: it asks the backend for a release, holds the offer in state, and
 * tracks download, verification, permission and install in stage, alongside whether the prompt is
 * showing. A check goes through request, which shares one backend call among callers, into apply;
 * upgrade goes through fetch, allowed and handOver, and resumed or installAgain can re-enter
 * handOver with the kept file. Every action that supersedes earlier work bumps generation, and
 * each coroutine compares its captured value before writing, so stale results fall away. Callers
 * report page changes through mineLeft and visibility through resumed and paused.
 */
package com.alrelia.tv.update

import com.alrelia.tv.core.api.AppRelease
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.update.UpdateError
import com.alrelia.tv.core.update.UpdateState
import com.alrelia.tv.core.update.recheckDue
import com.alrelia.tv.core.update.updateState
import com.alrelia.tv.store.LocalStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/*
 * A file-private display message.
 */
private const val NOT_FINISHED = "安装没有完成"

/**
 * The whole update flow as a state machine, separate from any screen: the app-level check and
 * the flow both hang off it, so a dialog dismissed by backing out can still be reopened by the
 * upgrade entry.
 */
class UpdateController(
    private val platform: Platform,
    private val installer: Installer,
    private val store: LocalStore,
    private val ownCode: Long,
    private val scope: CoroutineScope,
    private val now: () -> Long = System::currentTimeMillis,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Written only by apply, so an answer that arrives while work is live never replaces the offer
     * being installed.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * Downloading, Verifying and Installing count as busy in live(), which blocks checks, upgrades
     * and retries until the stage leaves them.
     */
    private val _stage = MutableStateFlow<Stage>(Stage.Idle)
    val stage: StateFlow<Stage> = _stage.asStateFlow()

    /** Whether the prompt is open on screen, as opposed to dismissed but still reachable. */
    private val _dialogOpen = MutableStateFlow(false)
    val dialogOpen: StateFlow<Boolean> = _dialogOpen.asStateFlow()

    /** What a manual check says right now. Transient: leaving the page clears it. */
    private val _aboutResult = MutableStateFlow<String?>(null)
    val aboutResult: StateFlow<String?> = _aboutResult.asStateFlow()

    /** The install has not come back in time after the app returned to the screen. */
    private val _stalled = MutableStateFlow(false)
    val stalled: StateFlow<Boolean> = _stalled.asStateFlow()

    /**
     * The latest download or install coroutine; upgrade joins it before starting another, and
     * cancel and installAgain cancel it.
     */
    private var job: Job? = null
    /**
     * Captured as gen when work starts and compared before every write. For example, upgrade takes
     * 5, cancel makes it 6, and the download finishing afterwards returns at the gen check in
     * fetch.
     */
    @Volatile
    private var generation = 0
    /**
     * The downloaded package, kept so resumed and installAgain can hand it over without
     * downloading again; cleared whenever a fresh run or a new offer starts.
     */
    private var file: File? = null

    /** A check in flight is joined rather than issued again. */
    private var inflight: Deferred<UpdateState?>? = null

    /** When the last answer arrived: the clock the recheck interval runs on. */
    private var checkedAt = 0L

    /** Bumps on every page the user moves to: an About answer that lands after they have
     * already left it belongs to a page they are not looking at. */
    private var visits = 0

    /** Set once settings could not be opened; every later permission stage carries it. */
    private var settingsMissing = false

    /** The version code the user snoozed. Loaded from the store once, then held. */
    private var skipped: Long? = null

    /** Countdown to marking the install stalled; cancelled when the screen stops showing. */
    private var stall: Job? = null

    /** Removes leftover packages in the background; a download waits for it to finish. */
    private val cleaned = scope.launch(io) {
        // Runs once, on io, when the controller is built.
        try {
            installer.cleanup(ownCode)
        } catch (_: Exception) {
            // Nothing was deleted this time; the next launch gets another look.
        }
    }

    /**
     * Asks the backend once. A manual check turns "already latest" and a failure into text and
     * opens the prompt for an optional release; an automatic one stays silent.
     */
    suspend fun check(manual: Boolean) {
        // A manual check during a download gets no text at all, because it returns before any
        // answer exists.
        if (live()) return
        val left = visits
        // The Deferred may be shared with checkIfDue; request turns ordinary failures into null,
        // so await normally yields null rather than throwing.
        val next = try {
            request().await()
        } catch (cause: CancellationException) {
            // Rethrows only if this caller was cancelled; if only the shared request was
            // cancelled, next is null and reads as CHECK_FAILED.
            coroutineContext.ensureActive() // A cancelled check has no answer to speak of.
            null
        }
        if (!manual) return
        // A late answer must not stamp a page its user is no longer looking at.
        if (left == visits) {
            // A Forced or Optional answer leaves no text, because the prompt speaks for it.
            _aboutResult.value = when (next) {
                null -> CHECK_FAILED
                UpdateState.None -> ALREADY_LATEST
                else -> null
            }
        }
        // Opens the prompt even when the release's prompt flag is off, since the user asked, and
        // whether or not the page is still current.
        if (next is UpdateState.Optional) _dialogOpen.value = true
    }

    /** Asks again only once the recheck interval has run out. */
    fun checkIfDue() {
        // checkedAt starts at 0, so the first call asks whenever recheckDue counts that moment as
        // long past.
        if (live() || !recheckDue(checkedAt, now())) return
        scope.launch { check(manual = false) }
    }

    /** Moves the user to another page: whatever an earlier screen measured is its own. */
    fun mineLeft() {
        // Makes the left == visits test in check fail for any answer still on its way.
        visits++
        _aboutResult.value = null
    }

    /** About's entry takes over the prompt that was merely dismissed. */
    fun openDialog() {
        if (_state.value is UpdateState.Optional) _dialogOpen.value = true
    }

    /** Downloads and installs the release on offer. Ignored while work is already under way. */
    fun upgrade() {
        // Nothing is offered under UpdateState.None.
        val release = offered() ?: return
        if (live()) return
        val gen = ++generation
        file = null
        // Set before the job starts, so live() is already true and a second upgrade call returns
        // at the live() check.
        _stage.value = Stage.Downloading(0, release.size)
        // A new download waits for the previous job and the startup cleanup to finish.
        val running = job
        // The job starts at once but waits for the earlier job and cleanup before it downloads.
        job = scope.launch {
            running?.join()
            cleaned.join()
            fetch(gen, release)
        }
    }

    /** Checks again, then restarts the upgrade if a forced release or an open prompt asks for it. */
    fun retry() {
        if (live()) return
        // Invalidates a pending handover from resumed, since the retry may bring a different
        // release.
        generation++
        val mine = Any()
        // A fresh object compared by identity, so only the newest retry proceeds.
        retrying = mine
        scope.launch {
            check(manual = false)
            if (retrying != mine) return@launch // A later retry, cancel or snooze has taken over.
            retrying = null
            // upgrade checks the offer and live() itself, so this needs no more guarding.
            if (_state.value is UpdateState.Forced || _dialogOpen.value) upgrade()
        }
    }

    /** Token of the latest retry; cleared when a cancel or snooze overrides it. */
    private var retrying: Any? = null

    /** Cancellable while downloading and nowhere else. */
    fun cancel() {
        retrying = null
        // The retry token is cleared even when nothing is downloading.
        if (_stage.value !is Stage.Downloading) return
        generation++ // Whatever lands now belongs to nobody.
        job?.cancel()
        _stage.value = Stage.Idle
    }

    /** Snoozes this release until the next one exists. */
    fun later() {
        when (_stage.value) {
            is Stage.Downloading, Stage.Verifying -> return
            // An install under way only hides the prompt.
            Stage.Installing -> {
                _dialogOpen.value = false
                return
            }
            else -> Unit
        }
        // A forced release cannot be snoozed.
        val offer = _state.value as? UpdateState.Optional ?: return
        retrying = null
        val code = offer.release.versionCode
        // Held in memory before the store write, so a request in flight already sees the snooze.
        skipped = code
        scope.launch(io) { store.saveUpdateSkipped(code) }
        generation++
        file = null
        _stage.value = Stage.Idle
        _dialogOpen.value = false
    }

    /** Opens the permission page; its result is not delivered, so coming back asks again. */
    fun openSettings() {
        if (_stage.value !is Stage.Permission) return
        // A true result means the page opened; the grant is read again in resumed.
        if (installer.openSettings()) return
        // Settings could not be opened: the permission stage says so from now on.
        settingsMissing = true
        _stage.value = Stage.Permission(true)
    }

    /** Back in front: asks whether the grant came back. */
    fun resumed() {
        // Still installing: restart the countdown that marks the install as stalled.
        if (_stage.value == Stage.Installing) {
            // Any earlier countdown is cancelled first, so only one runs and the stalled flag
            // starts false.
            stopStall()
            stall = scope.launch {
                delay(STALL_AFTER)
                // Marks the stall only if the install is still unanswered ten seconds later.
                if (_stage.value == Stage.Installing) _stalled.value = true
            }
            return
        }
        if (_stage.value !is Stage.Permission) return
        val offer = offered() ?: return
        // Without a downloaded file there is nothing to hand over.
        val apk = file ?: return
        val gen = ++generation
        job = scope.launch {
            // allowed() suspends, so the generation is checked again to drop a grant that a later
            // action has superseded.
            if (allowed() && gen == generation) handOver(gen, offer, apk)
        }
    }

    /** The screen stops drawing: the stall countdown no longer applies. */
    fun paused() = stopStall()

    /** Hands the package to the installer again after the install stalled. */
    fun installAgain() {
        // Only an install that went quiet past the countdown can be handed over again.
        if (_stage.value != Stage.Installing || !_stalled.value) return
        val offer = offered() ?: return
        val apk = file ?: return
        val gen = ++generation
        stopStall()
        job?.cancel() // The run that went quiet is no longer owed the file.
        job = scope.launch { handOver(gen, offer, apk) }
    }

    private fun stopStall() {
        stall?.cancel()
        stall = null
        _stalled.value = false
    }

    /** One backend question shared by every caller: a call already under way is awaited. */
    private fun request(): Deferred<UpdateState?> {
        // Concurrent callers all await the same backend call.
        inflight?.let { return it }
        // Started lazily and stored in inflight before start(), so the finally that clears
        // inflight always runs after the assignment and never leaves a finished call cached.
        val fresh = scope.async(start = CoroutineStart.LAZY) {
            try {
                val release = platform.appRelease(PACKAGE)
                // The store is read only while nothing is held in memory.
                val code = skipped ?: withContext(io) { store.updateSkipped() }.let { loaded ->
                    // A snooze made while the read was under way wins over the stored value.
                    skipped ?: loaded.also { skipped = it }
                }
                // The own code, the release and the snoozed code together decide between None,
                // Optional and Forced.
                val next = updateState(ownCode, release, code)
                checkedAt = now()
                // Any older About text goes stale once a real answer lands; check sets new text
                // afterwards.
                _aboutResult.value = null
                apply(next)
                next
            } catch (cause: CancellationException) {
                // Cancellation is not a failed check, so it propagates.
                throw cause
            } catch (_: Exception) {
                // Quiet at the app level; a manual question turns this nothing into a reason.
                null
            } finally {
                // The next caller then starts a new backend call.
                inflight = null
            }
        }
        inflight = fresh
        fresh.start()
        return fresh
    }

    private fun apply(next: UpdateState) {
        if (live()) return // An answer arriving mid-download or mid-install is dropped.
        val before = offered()
        _state.value = next
        // A different offer resets everything tied to a release that no longer exists.
        if (offered()?.id != before?.id) reset()
        when (next) {
            is UpdateState.Optional -> if (next.prompt) _dialogOpen.value = true
            UpdateState.None, is UpdateState.Forced -> _dialogOpen.value = false
        }
    }

    private fun reset() {
        generation++
        file = null
        _stage.value = Stage.Idle
    }

    private suspend fun fetch(gen: Int, release: AppRelease) {
        val apk = try {
            // Each progress report carries gen, so a superseded download cannot overwrite the
            // stage.
            installer.download(release) { done, total -> progress(gen, done, total) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: UpdateError) {
            // An UpdateError's own message is shown where it has one.
            fail(gen, cause.message ?: DOWNLOAD_FAILED)
            return
        } catch (_: Exception) {
            fail(gen, DOWNLOAD_FAILED)
            return
        }
        // An apk finished after a cancel, snooze or new offer is left unused.
        if (gen != generation) return // Superseded while downloading.
        file = apk
        _stage.value = Stage.Verifying
        // allowed() suspends, so the generation is checked again afterwards.
        val granted = allowed()
        if (gen != generation) return
        if (!granted) {
            // Keeps the settings-unavailable note once it has been set.
            _stage.value = Stage.Permission(settingsMissing)
            return
        }
        handOver(gen, release, apk)
    }

    private suspend fun allowed(): Boolean = try {
        // Runs on io.
        withContext(io) { installer.canInstall() }
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // Unknown, so assume yes: if the grant is missing, the installer says so.
        true
    }

    private suspend fun handOver(gen: Int, release: AppRelease, apk: File) {
        _stage.value = Stage.Installing
        val outcome = try {
            installer.install(apk, release.versionCode)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The message combines the exception's message or, failing that, its class's simple
            // name.
            InstallResult.Failed("安装失败：${cause.message ?: cause::class.java.simpleName}")
        }
        // A later installAgain or reset owns the stage now.
        if (gen != generation) return
        // The installer has answered: the stall notice no longer applies.
        stopStall()
        // Every installer answer ends the Installing stage, so live() is false afterwards.
        _stage.value = when (outcome) {
            InstallResult.NeedsPermission -> Stage.Permission(settingsMissing)
            InstallResult.Aborted -> Stage.Failed(NOT_FINISHED)
            is InstallResult.Failed -> Stage.Failed(outcome.message)
        }
        // Show the outcome in the prompt.
        openDialog()
    }

    private fun fail(gen: Int, message: String) {
        // A failure from a superseded run is ignored.
        if (gen == generation) _stage.value = Stage.Failed(message)
    }

    /**
     * An atomic update, so a report that races a stage change keeps the newer stage.
     */
    private fun progress(gen: Int, done: Long, total: Long) = _stage.update { current ->
        if (gen == generation && current is Stage.Downloading) {
            Stage.Downloading(done, total)
        } else {
            current
        }
    }

    /**
     * The release behind either kind of offer, or null when there is none.
     */
    private fun offered(): AppRelease? = when (val state = _state.value) {
        is UpdateState.Optional -> state.release
        is UpdateState.Forced -> state.release
        UpdateState.None -> null
    }

    /** A download, verification or install is under way. */
    private fun live(): Boolean = when (_stage.value) {
        is Stage.Downloading, Stage.Verifying, Stage.Installing -> true
        else -> false
    }

    private companion object {
        /**
         * The key passed to platform.appRelease.
         */
        const val PACKAGE = "tv"

        /** How long an install may stay quiet after the app comes back before it counts as stalled. */
        const val STALL_AFTER = 10_000L

        /**
         * Texts for the About result and download failure.
         */
        const val ALREADY_LATEST = "已是最新版本"
        const val CHECK_FAILED = "检查更新失败，请稍后重试"
        const val DOWNLOAD_FAILED = "下载失败，请检查网络后重试"
    }
}
