package tools.relay.newlay.workflow

/**
 * Fire-instant math for scheduled workflow triggers. The dispatcher fires at the first
 * declared fire instant in the window; there is no catch-up or backfill here.
 */
object FireInstants {
    /** First cron fire in (now − window, now], or null when no fire is due. */
    fun cronFireInstant(expr: String, nowEpochSecs: Long, windowSecs: Long): Long? {
        // Unparseable expressions yield null rather than throwing, so a bad cron string never
        // fires and never aborts the dispatcher.
        val cron = Cron.parse(Cron.normalize(expr)) ?: return null
        // Searching from now minus window means a fire exactly at that lower bound is excluded;
        // e.g. window 60, now 1000 finds fires in 941..1000.
        val fire = cron.nextAfter(nowEpochSecs - windowSecs) ?: return null
        return if (fire <= nowEpochSecs) fire else null
    }

    /**
     * The interval-grid tick aligned to [dur] that has occurred by [nowEpochSecs] —
     * the highest multiple of the interval ≤ now (epoch-floor alignment).
     * Null on a malformed / non-positive duration.
     */
    fun intervalFireInstant(dur: String, nowEpochSecs: Long): Long? {
        val secs = try { parseDurationSecs(dur) }
        catch (e: WorkflowException) { return null }
        if (secs <= 0) return null
        // floorDiv rounds toward negative infinity, so pre-epoch times still align down; e.g. now
        // 1000, secs 300 gives 900.
        return floorDiv(nowEpochSecs, secs) * secs
    }

    /** True when ≥ [dur] has elapsed since [lastFired] (never fired → measured from now). |delta| so a
     *  forward/backward wall-clock jump can never suppress a fire. */
    fun intervalShouldFire(dur: String, lastFired: Long?, nowEpochSecs: Long): Boolean {
        val secs = try { parseDurationSecs(dur) }
        catch (e: WorkflowException) { return false }
        // With no prior fire, delta is zero, so a never-fired interval with a positive duration
        // does not fire on this call.
        val last = lastFired ?: nowEpochSecs
        val delta = if (nowEpochSecs >= last) nowEpochSecs - last else last - nowEpochSecs
        return delta >= secs
    }

    /** Interval prefilter over the caller's [lastFired] map. A never-seen workflow is
     *  seeded to now and skipped, so it does not fire on first sight. */
    fun intervalPrefilterShouldFire(
        lastFired: MutableMap<String, Long>,
        workflowId: String,
        dur: String,
        last: Long?,
        nowEpochSecs: Long,
    ): Boolean {
        if (intervalShouldFire(dur, last, nowEpochSecs)) return true
        // Seeding only when last is null keeps an existing entry untouched; later calls then
        // measure from this seeded instant.
        if (last == null) lastFired[workflowId] = nowEpochSecs // never-seen → seed to now
        return false
    }
}
