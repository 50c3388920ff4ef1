package com.b9x.controller.ble

import java.util.ArrayDeque

/**
 * Keyed-coalescing GATT write queue with a single in-flight slot.
 *
 * Rules:
 *  - At most one write in flight ([hasInFlight]). [drainLocked] is the only path that dispatches.
 *  - [enqueue] supersedes pending entries sharing `coalesceKey`; their completions receive false.
 *  - On [onWriteCompleted] `(false)` the failed payload is retried while it has retries left;
 *    otherwise its completion receives the result.
 *  - Completions are invoked outside the lock.
 *
 * The actual write call is injected as [writer], which reports whether the write was started.
 */
class BleWriteQueue(
    private val writer: (ByteArray) -> Boolean,
) {
    private data class Entry(
        val payload: ByteArray,
        val key: String?,
        val retriesLeft: Int = 1,
        val onComplete: ((Boolean) -> Unit)? = null,
    )

    private val queue = ArrayDeque<Entry>()
    private var inFlight: Entry? = null
    private var paused: Boolean = false

    fun hasInFlight(): Boolean = synchronized(this) { inFlight != null }
    val isPaused: Boolean get() = synchronized(this) { paused }

    /**
     * @param payload the fully-built frame bytes.
     * @param coalesceKey non-null → supersede queued entries with this key; null → never superseded.
     */
    fun enqueue(
        payload: ByteArray,
        coalesceKey: String? = null,
        onComplete: ((Boolean) -> Unit)? = null,
    ) {
        val stale = synchronized(this) {
            val callbacks = mutableListOf<(Boolean) -> Unit>()
            if (coalesceKey != null) {
                // Rebuilt rather than filtered in place; surviving entries keep their relative
                // order.
                val kept = ArrayDeque<Entry>()
                while (queue.isNotEmpty()) {
                    val e = queue.removeFirst()
                    if (e.key != coalesceKey) kept.addLast(e)
                    else e.onComplete?.let(callbacks::add) // superseded → false
                }
                queue.addAll(kept)
            }
            // Copied so later changes to the caller's array do not alter the queued bytes.
            queue.addLast(Entry(payload.copyOf(), coalesceKey, onComplete = onComplete))
            callbacks.addAll(drainLocked())
            callbacks
        }
        // Completions run after the lock is released, so one that calls back into the queue or
        // blocks never does so while holding it.
        stale.forEach { it(false) }
    }

    /**
     * Called when the in-flight write completes.
     * Clears the in-flight slot, requeues a failed entry at the front while it has retries left,
     * otherwise passes the result to the entry's completion.
     */
    fun onWriteCompleted(success: Boolean) {
        val (stale, callback) = synchronized(this) {
            val done = inFlight
            inFlight = null
            val callback = when {
                !success && done != null && done.retriesLeft > 0 -> {
                    // Re-queued at the front so the retry goes out before later entries; with the
                    // default retriesLeft of 1 a payload is written at most twice.
                    queue.addFirst(done.copy(retriesLeft = done.retriesLeft - 1))
                    null
                }
                done != null -> done.onComplete
                else -> null
            }
            // Dispatches the retry or the next entry; completions of refused entries are returned
            // for invocation outside the lock.
            drainLocked() to callback
        }
        callback?.invoke(success)
        stale.forEach { it(false) }
    }

    /** Stops dispatching queued entries until [resume]. */
    fun pause() {
        synchronized(this) {
            paused = true
        }
    }

    fun resume() {
        val stale = synchronized(this) {
            paused = false
            drainLocked()
        }
        stale.forEach { it(false) }
    }

    /**
     * Removes queued (NOT in-flight) entries whose key matches. Returns the count removed.
     * Pending completions are invoked with false.
     */
    fun cancelPending(coalesceKey: String): Int {
        val callbacks = mutableListOf<(Boolean) -> Unit>()
        val removed = synchronized(this) {
            var n = 0
            val kept = ArrayDeque<Entry>()
            while (queue.isNotEmpty()) {
                val e = queue.removeFirst()
                if (e.key == coalesceKey) { n++; e.onComplete?.let(callbacks::add) }
                else kept.addLast(e)
            }
            queue.addAll(kept)
            n
        }
        callbacks.forEach { it(false) }
        return removed
    }

    /** Removes queued non-in-flight entries by key prefix. Returns count removed. Runs completions with false. */
    fun cancelPendingByPrefix(prefix: String): Int {
        val callbacks = mutableListOf<(Boolean) -> Unit>()
        val removed = synchronized(this) {
            var n = 0
            val kept = ArrayDeque<Entry>()
            while (queue.isNotEmpty()) {
                val e = queue.removeFirst()
                // Entries with a null key never match.
                if (e.key?.startsWith(prefix) == true) {
                    n++
                    e.onComplete?.let(callbacks::add)
                } else kept.addLast(e)
            }
            queue.addAll(kept)
            n
        }
        callbacks.forEach { it(false) }
        return removed
    }

    fun clear() {
        val callbacks = synchronized(this) {
            val callbacks = mutableListOf<(Boolean) -> Unit>()
            // The in-flight completion gets false here; a later onWriteCompleted then finds no
            // in-flight entry and invokes no completion.
            inFlight?.onComplete?.let(callbacks::add)
            inFlight = null
            // Clearing also lifts a pause.
            paused = false
            while (queue.isNotEmpty()) {
                val queued = queue.removeFirst()
                queued.onComplete?.let(callbacks::add)
            }
            callbacks
        }
        callbacks.forEach { it(false) }
    }

    // --- internal ---------------------------------------------------------

    /** Must be called while holding the lock; returns completions of entries the writer refused. */
    private fun drainLocked(): MutableList<(Boolean) -> Unit> {
        val expired = mutableListOf<(Boolean) -> Unit>()
        // Keeps the single-slot rule: nothing is sent while paused or while a write is
        // outstanding.
        if (paused || inFlight != null) return expired
        while (queue.isNotEmpty()) {
            val e = queue.removeFirst()
            // A refused write is dropped, not retried: its completion gets false and the loop
            // tries the next entry, so one refusal never stalls the queue.
            val writeStarted = writer(e.payload)
            if (writeStarted) {
                inFlight = e
                return expired
            }
            e.onComplete?.let(expired::add)
        }
        return expired
    }
}
