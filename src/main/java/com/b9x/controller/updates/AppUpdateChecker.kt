/*
 * Checks a release manifest on a coroutine scope and publishes each outcome through a StateFlow of
 * AppUpdateState. The public entry points and the step that applies a fetch result all hold this
 * object's lock. A generation counter lets a finished fetch detect that a newer request, a
 * dismissal or close() has superseded it, and then drop its result. Plain automatic checks consult
 * the stored cache and AppUpdatePolicy, and may answer from a cached release without fetching.
 * Manual and startup checks skip that due-time test. After close(), every request is ignored.
 */
package com.b9x.controller.updates

import android.content.Context
import com.b9x.controller.BuildConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateChecker internal constructor(
    private val manifestUrl: String,
    private val storage: AppUpdateStorage,
    private val currentVersionCode: Int,
    private val applicationId: String,
    private val fetcher: AppUpdateFetcher,
    private val clock: () -> Long = System::currentTimeMillis,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val workerDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Production wiring: preference-backed storage, the build's version code and the HTTPS
     * fetcher.
     */
    constructor(context: Context, manifestUrl: String) : this(
        manifestUrl = manifestUrl,
        storage = PreferenceUpdateStorage(context),
        currentVersionCode = BuildConfig.VERSION_CODE,
        applicationId = "com.example.controller.x",
        fetcher = HttpsAppUpdateFetcher(),
    )

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, and the default
     * dispatcher makes state updates on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutableState = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val state: StateFlow<AppUpdateState> = mutableState.asStateFlow()
    /**
     * Versions dismissed by this instance only; they live in memory, unlike storage.ignore, and
     * are passed to AppUpdatePolicy.shouldOffer.
     */
    private val dismissed = mutableSetOf<Int>()
    private var job: Job? = null
    /**
     * Bumped for each launched fetch and each cancellation; a fetch applies its result only while
     * the value still matches the one it captured.
     */
    private var generation = 0L
    /**
     * Set when a manual call joins a running automatic fetch, so that the result is reported as
     * manual.
     */
    private var currentRequestManual = false
    private var startupRequested = false
    private var closed = false

    @Synchronized
    fun checkOnStartup() {
        // Only the first startup call acts; an earlier manual check also sets startupRequested,
        // which suppresses it.
        if (closed || startupRequested) return
        startupRequested = true
        request(manual = false, refreshForStartup = true)
    }

    @Synchronized
    fun check(manual: Boolean = false) {
        if (manual && !closed) startupRequested = true
        request(manual = manual, refreshForStartup = false)
    }

    private fun request(manual: Boolean, refreshForStartup: Boolean) {
        if (closed) return
        // No second fetch starts while one runs; a manual call only upgrades the running request
        // to manual.
        if (job?.isActive == true) {
            if (manual) {
                currentRequestManual = true
                mutableState.value = AppUpdateState.Checking(manual = true)
            }
            return
        }
        // On a blank or invalid URL, automatic checks stay Idle and only manual ones surface
        // NotConfigured or Failed.
        if (manifestUrl.isBlank()) {
            mutableState.value = if (manual) AppUpdateState.NotConfigured(true) else AppUpdateState.Idle
            return
        }
        if (!AppUpdatePolicy.isManifestUrl(manifestUrl)) {
            mutableState.value = if (manual) AppUpdateState.Failed(true) else AppUpdateState.Idle
            return
        }
        val cache = storage.read()
        // The cached release is used only if it came from this same URL and still parses; a parse
        // exception yields null.
        val cachedRelease = cache.body
            ?.takeIf { cache.url == manifestUrl }
            ?.let { runCatching { AppUpdateManifest.parse(it, applicationId) }.getOrNull() }
        // Only a plain automatic check that is not yet due is answered from the cache, with no
        // fetch.
        if (!manual && !refreshForStartup &&
            !AppUpdatePolicy.automaticCheckDue(cache.lastAttempt, clock())
        ) {
            mutableState.value = offerOrIdle(cachedRelease, cache.ignoredVersion, manual)
            return
        }
        // The attempt is recorded before fetching, so the next due time counts from here even if
        // the fetch fails.
        storage.recordAttempt(clock())
        generation += 1L
        val requestGeneration = generation
        currentRequestManual = manual
        mutableState.value = AppUpdateState.Checking(manual)
        job = scope.launch {
            val result = runCatching {
                withContext(workerDispatcher) {
                    // The ETag is sent only for a cache from the same URL; with no body returned,
                    // the cached release is reused.
                    val response = fetcher.fetch(manifestUrl, cache.etag.takeIf { cache.url == manifestUrl })
                    val body = response.body
                    if (body != null) {
                        // The body is saved before parsing; an exception from parse turns this
                        // result into a failure.
                        storage.saveRelease(body, response.etag, manifestUrl)
                        AppUpdateManifest.parse(body, applicationId)
                    } else {
                        cachedRelease
                    }
                }
            }
            synchronized(this@AppUpdateChecker) {
                // A newer request, a dismissal or close() has superseded this one.
                if (closed || generation != requestGeneration) return@launch
                job = null
                // Read under the lock, because a manual call may have upgraded this request while
                // the fetch ran.
                val requestManual = currentRequestManual
                // On failure, a manual request shows Failed, while an automatic one falls back to
                // the cached release.
                mutableState.value = result.fold(
                    onSuccess = { offerOrIdle(it, storage.read().ignoredVersion, requestManual) },
                    onFailure = {
                        if (requestManual) {
                            AppUpdateState.Failed(true)
                        } else {
                            offerOrIdle(cachedRelease, cache.ignoredVersion, false)
                        }
                    },
                )
            }
        }
    }

    /**
     * Offers the release when policy allows; otherwise a manual check reports UpToDate and an
     * automatic one Idle.
     */
    private fun offerOrIdle(
        release: AppRelease?,
        ignored: Int,
        manual: Boolean,
    ): AppUpdateState = if (
        release != null && AppUpdatePolicy.shouldOffer(
            current = currentVersionCode,
            available = release.versionCode,
            ignored = ignored,
            dismissed = dismissed,
            manual = manual,
        )
    ) {
        AppUpdateState.Available(release, manual)
    } else if (manual) {
        AppUpdateState.UpToDate(true)
    } else {
        AppUpdateState.Idle
    }

    @Synchronized
    fun dismiss(ignore: Boolean = false) {
        (mutableState.value as? AppUpdateState.Available)?.release?.versionCode?.let {
            dismissed += it
            if (ignore) storage.ignore(it)
        }
        // Called even when nothing was offered, so any running request is dropped and the state
        // returns to Idle.
        cancelRequest()
    }

    @Synchronized
    fun close() {
        // Idempotent; once closed, request() returns early and the cancelled scope launches
        // nothing.
        if (closed) return
        closed = true
        cancelRequest()
        scope.cancel()
    }

    private fun cancelRequest() {
        // A fetch that has already finished and waits on the lock sees the changed generation and
        // discards its result.
        generation += 1L
        job?.cancel()
        job = null
        // Cancelling the coroutine does not interrupt the blocking fetch call, so the fetcher gets
        // its own cancel.
        fetcher.cancel()
        mutableState.value = AppUpdateState.Idle
    }
}
