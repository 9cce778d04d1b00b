/*
 * Holds per-session bridge state behind one monitor: a generation number, the IM manager, home and
 * room intent flags, background jobs and a home query. The jobs, query, request and registration
 * each have a token counter. Callers present a reservation or lease carrying a generation and
 * token, and an attach or replace succeeds only if neither has moved since. advanceGeneration
 * clears everything, bumps all the tokens and returns what the old generation held. Calls keyed by
 * a stale generation return null or false, or do nothing.
 */
package app.bridge

import kotlinx.coroutines.Job
import kotlinx.coroutines.Deferred
import app.call.session.ImManager

class SessionState {

    /**
     * Only increases. Every method here ignores callers whose generation differs from it.
     */
    var generation = 0L
    var manager: ImManager? = null
    var homePending = false
    var roomRequest: RoomIntentState? = null
    var pendingToken = 0L
    var homeJob: Job? = null
    var roomJob: Job? = null
    var tokenJob: Job? = null
    var homeQuery: Deferred<*>? = null
    var accepted = false
    /**
     * Each counter is bumped when its slot changes, so a reservation taken before that change no
     * longer matches.
     */
    var homeToken = 0L
    var roomToken = 0L
    var requestToken = 0L
    var tokenJobToken = 0L
    var queryToken = 0L
    var registrationToken = 0L

    /** Starts a new generation and hands back what the previous one held. */
    @Synchronized
    fun advanceGeneration(nextGeneration: Long): DetachSnapshot {
        // A reused or older generation throws IllegalArgumentException instead of clearing a newer
        // session.
        require(nextGeneration > generation) { "generation must increase" }
        // The snapshot is taken before clearing, so the caller receives the old manager, jobs and
        // query.
        val snapshot = DetachSnapshot(manager, homeJob, roomJob, tokenJob, homeQuery)
        generation = nextGeneration
        manager = null
        homePending = false
        roomRequest = null
        // pendingToken is set to Long.MIN_VALUE rather than incremented like the other tokens.
        pendingToken = Long.MIN_VALUE
        homeJob = null
        roomJob = null
        tokenJob = null
        homeQuery = null
        accepted = false
        // The tokens are bumped as well as the generation, so any reservation or lease still in
        // flight fails its check.
        homeToken++
        roomToken++
        requestToken++
        tokenJobToken++
        queryToken++
        registrationToken++
        return snapshot
    }

    @Synchronized
    fun isHomePending(generation: Long): Boolean {
        return generation == this.generation && homePending
    }

    @Synchronized
    fun registerManager(
        reservation: ManagerReservation,
        value: ImManager
    ): Publication {
        // Registration needs the current generation, the current registration token and an empty
        // slot. A second manager in the same generation is refused.
        if (reservation.generation != generation ||
            reservation.token != registrationToken ||
            manager != null
        ) {
            return Publication(false, false, null)
        }
        manager = value
        // On success, the caller also gets the home flag and room request that were recorded
        // before the manager arrived.
        return Publication(
            true,
            homePending,
            roomRequest
        )
    }

    @Synchronized
    fun getManager(generation: Long): ImManager? {
        // Returns null for a stale generation, just as it does when no manager is set.
        return if (generation == this.generation) manager else null
    }

    @Synchronized
    fun getRoomRequest(generation: Long): RoomIntentState? {
        return if (generation == this.generation) roomRequest else null
    }

    @Synchronized
    fun setHomePending(generation: Long, value: Boolean) {
        // Writes under a stale generation are dropped silently, here and in setAccepted.
        if (generation == this.generation) homePending = value
    }

    @Synchronized
    fun setAccepted(generation: Long, value: Boolean) {
        if (generation == this.generation) accepted = value
    }

    @Synchronized
    fun takeHomeJob(generation: Long): Job? {
        if (generation != this.generation) return null
        // Bumping homeToken means a reservation taken before this call can no longer attach a home
        // job.
        homeToken++
        return homeJob.also { homeJob = null }
    }

    @Synchronized
    fun isAccepted(generation: Long): Boolean {
        return generation == this.generation && accepted
    }

    @Synchronized
    fun attachHomeJob(
        reservation: Reservation,
        job: Job
    ): Boolean {
        // After takeHomeJob or a new generation, this returns false and leaves homeJob unchanged.
        if (reservation.generation != generation || reservation.token != homeToken) return false
        homeJob = job
        return true
    }

    @Synchronized
    fun releaseQuery(
        generation: Long,
        query: Deferred<*>
    ) {
        // Only the exact query instance clears the slot, so an older query that finishes late
        // leaves a newer one in place.
        if (generation != this.generation || homeQuery !== query) return
        queryToken++
        homeQuery = null
    }

    @Synchronized
    fun replaceRoomRequest(
        generation: Long,
        expected: RoomIntentState,
        replacement: RoomIntentState?
    ): Boolean {
        // Swaps by identity: a request that was already replaced or released makes this return
        // false. A successful swap bumps requestToken, which invalidates leases on the old
        // request.
        if (generation != this.generation || roomRequest !== expected) return false
        roomRequest = replacement
        requestToken++
        return true
    }

    @Synchronized
    fun releaseRequest(
        generation: Long,
        request: RoomIntentState?
    ) {
        // A null request clears whatever request is current. A non-null one clears only if it is
        // still the same instance.
        if (generation != this.generation || request != null && roomRequest !== request) return
        roomRequest = null
        requestToken++
    }

    /** Runs [action] only while the lease still matches the current room request. */
    @Synchronized
    fun runIfRequestCurrent(
        lease: RequestLease,
        action: (() -> Any?)
    ): Any? {
        // Returns null both for a stale lease and when action itself returns null, so the result
        // alone cannot tell these apart.
        if (lease.generation != generation ||
            lease.requestToken != requestToken ||
            lease.roomToken != roomToken ||
            roomRequest !== lease.request
        ) return null
        // action runs under this object's monitor. Calls back into this class from it are
        // reentrant, but other threads wait until it returns.
        return action()
    }

    @Synchronized
    fun attachRoomJob(
        reservation: Reservation,
        job: Job
    ): Boolean {
        // In this class, roomToken changes only in advanceGeneration, so this check fails only
        // after a generation change.
        if (reservation.generation != generation || reservation.token != roomToken) return false
        roomJob = job
        return true
    }

    @Synchronized
    fun attachTokenJob(
        reservation: Reservation,
        job: Job
    ): Boolean {
        // tokenJobToken also changes only in advanceGeneration. A failed attach leaves tokenJob as
        // it was.
        if (reservation.generation != generation || reservation.token != tokenJobToken) return false
        tokenJob = job
        return true
    }

    @Synchronized
    fun attachQuery(
        reservation: QueryReservation,
        query: Deferred<*>
    ): Boolean {
        // queryToken also moves in releaseQuery, so a reservation taken before a release cannot
        // attach.
        if (reservation.generation != generation || reservation.token != queryToken) return false
        homeQuery = query
        return true
    }
}
