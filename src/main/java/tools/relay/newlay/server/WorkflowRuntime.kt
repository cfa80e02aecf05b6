/*
 * Runs workflows inside the relay. A listener loop reads committed events, keeps a group-keyed
 * registry of parsed definitions in sync, and starts runs for message, reaction and diff triggers.
 * A scheduler loop starts cron and interval runs after winning a durable fire claim. Each run is
 * first written as a pending record with an index row, then executed on the scope under a
 * 100-permit semaphore, and its record is rewritten after each outcome. Approval steps pause a run
 * at status 2; launchResume continues it and cancelDeniedRun ends it. start launches the loops and
 * stop cancels them.
 */
package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.NotificationBus
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.Subscription
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.buzz.BuzzDatabases
import tools.relay.newlay.store.buzz.WorkflowApprovalRecord
import tools.relay.newlay.store.buzz.WorkflowRunCodec
import tools.relay.newlay.store.buzz.WorkflowRunRecord
import tools.relay.newlay.store.buzz.WorkflowStore
import tools.relay.newlay.workflow.ActionSink
import tools.relay.newlay.workflow.Condition
import tools.relay.newlay.workflow.ExecutionOutcome
import tools.relay.newlay.workflow.Executor
import tools.relay.newlay.workflow.FireInstants
import tools.relay.newlay.workflow.RunHandle
import tools.relay.newlay.workflow.TriggerContext
import tools.relay.newlay.workflow.TriggerDef
import tools.relay.newlay.workflow.WebhookCaller
import tools.relay.newlay.workflow.WorkflowDefs
import tools.relay.newlay.workflow.WorkflowException

/** The canonical hyphenated form (`8-4-4-4-12` lowercase hex). */
private val UUID_HYPHENATED = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

/** The 32-char unhyphenated form. */
private val UUID_SIMPLE = Regex("^[0-9a-f]{32}$")

/**
 * Parse a workflow UUID. Accepts the canonical hyphenated form and the bare
 * 32-hex form; returns the canonical lowercased hyphenated string, or `null` if the
 * input is not a UUID. Does NOT accept IRI-wrapped ids — callers must supply a bare UUID.
 */
fun parseWorkflowUuid(raw: String): String? {
    // Trimming and lowercasing first lets padded or upper-case input match the lowercase-only
    // patterns below.
    val lowered = raw.trim().lowercase()
    if (UUID_HYPHENATED.matches(lowered)) return lowered
    // The bare form is re-hyphenated at the 8-4-4-4-12 offsets, e.g. '
    // ABCDEF00112233445566778899AABBCC' becomes 'abcdef00-1122-3344-5566-778899aabbcc'.
    if (UUID_SIMPLE.matches(lowered)) {
        return "${lowered.substring(0, 8)}-${lowered.substring(8, 12)}-${lowered.substring(12, 16)}-" +
            "${lowered.substring(16, 20)}-${lowered.substring(20)}"
    }
    // Any other shape, such as a prefix, braces or a wrong length, is rejected.
    return null
}

/**
 * A random RFC-4122 v4 UUID (`xxxxxxxx-xxxx-4xxx-yxxx-…`) built from secure random
 * bytes; the version/variant nibbles are set so the string is a well-formed UUID.
 */
fun randomUuidString(): String {
    // 16 bytes give 32 hex characters, the length that the substring offsets below assume.
    val b = secureRandomBytes(16)
    // Keeps the low nibble and forces the high nibble to 4, e.g. 0xAB becomes 0x4B, so the third
    // group always starts with '4'.
    b[6] = (b[6].toInt() and 0x0f or 0x40).toByte() // version 4.
    // Clears the top two bits and sets the highest, e.g. 0xFF becomes 0xBF, so the fourth group
    // starts with 8, 9, a or b.
    b[8] = (b[8].toInt() and 0x3f or 0x80).toByte() // RFC-4122 variant.
    val hex = b.toHex()
    return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
        "${hex.substring(16, 20)}-${hex.substring(20)}"
}

/**
 * Relay-side workflow engine: listens for committed events that match
 * workflow triggers, fires scheduled (cron/interval) triggers, executes steps
 * through the core [Executor], and keeps run and approval state in
 * [WorkflowStore].
 *
 * Run status codes: 0 pending, 1 running, 2 awaiting approval, 3 completed,
 * 4 failed, 5 cancelled.
 */
class WorkflowRuntime(
    private val scope: CoroutineScope,
    private val store: Store,
    private val dbs: BuzzDatabases,
    private val query: EventQuery,
    private val identity: RelayIdentity,
    private val directory: GroupDirectory,
    notifications: NotificationBus,
    private val nip29: Nip29Endpoints?,
    private val webhookCaller: WebhookCaller?,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val schedulerTickMillis: Long = 60_000L,
    /** Periodic full-registry reconcile interval in millis; <=0 disables. */
    private val reconcileIntervalMillis: Long = 5 * 60_000L,
) {
    // Lenient parser for stored trace and trigger-context JSON: unknown keys are dropped instead
    // of failing the parse.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Bounds concurrently executing runs; a run paused for approval releases
     * its permit.
     */
    private val runPermits = Semaphore(permits = 100)

    /**
     * Registered workflows keyed by group id, loaded from the retained
     * kind-30620 definition events.
     */
    @Volatile
    private var registry: Map<String, List<RegisteredWorkflow>> = emptyMap()
    // Held around each registry assignment, so invalidateGroup's read-modify-write of one group
    // cannot interleave with another write; readers use the volatile field without taking it.
    private val registryMutex = Mutex()

    /** Per-workflow last fire instant for the interval pre-filter. */
    private val lastFired = HashMap<String, Long>()

    // The listener drains this subscription's batches until stop cancels it.
    private val sub: Subscription = notifications.subscribe("workflow", capacity = 1024)
    private var listenerJob: Job? = null
    private var schedulerJob: Job? = null
    private var reconcileJob: Job? = null

    // A single sink shared by all runs; the Executor calls it for side-effecting steps, passing
    // each run's RunHandle.
    private val sink: ActionSink = WorkflowActionSinkImpl()

    // Carries out actions as relay-signed events: messages and reactions are stored directly,
    // topic edits go through the NIP-29 endpoints, webhooks go through the optional caller, and
    // approvals persist a record before announcing it.
    private inner class WorkflowActionSinkImpl : ActionSink {
        @Throws(WorkflowException::class)
        override suspend fun sendMessage(
            run: RunHandle, channel: String?, text: String,
        ): JsonObject {
            // A channel override must name the run's own group.
            val target = channel?.trim().takeUnless { it.isNullOrEmpty() }
            // A null or blank override counts as none (e.g. ' ' trims to empty); any other value
            // must equal run.groupId exactly.
            if (target != null && target != run.groupId) {
                throw WorkflowException(
                    "SendMessage: channel override must match the workflow channel (${run.groupId})",
                )
            }
            if (text.isBlank()) throw WorkflowException("empty message content")
            val view = directory.group(run.groupId)
            // An unmanaged group is reported as not found rather than written to.
            if (!view.managed) throw WorkflowException("channel not found: ${run.groupId}")
            // Tag the owner and the group, and mark the event as workflow-authored.
            val event = identity.signEvent(
                createdAt = nowSecs(),
                kind = 9,
                tags = listOf(
                    listOf("p", run.ownerPubkeyHex),
                    listOf("h", run.groupId),
                    listOf("buzz:workflow", "true"),
                ),
                content = text,
            )
            // The buzz:workflow tag makes onCommitted skip this kind-9 message, so a workflow's
            // own output cannot retrigger workflows.
            storeSinkEvent(event, "SendMessage")
            return buildJsonObject {
                put("sent", true)
                put("event_id", event.id.hex)
            }
        }

        @Throws(WorkflowException::class)
        override suspend fun sendDm(run: RunHandle, to: String, text: String): JsonObject =
            throw WorkflowException("action not implemented: SendDm", code = "action_not_implemented")

        @Throws(WorkflowException::class)
        override suspend fun setChannelTopic(run: RunHandle, topic: String): JsonObject {
            // Without NIP-29 endpoints there is no route for a group metadata edit, so the step
            // fails.
            val endpoints = nip29
                ?: throw WorkflowException("SetChannelTopic: NIP-29 groups are not enabled")
            // The relay-signed metadata edit goes through the NIP-29 endpoints.
            val event = identity.signEvent(
                createdAt = nowSecs(),
                kind = 9002,
                tags = listOf(listOf("h", run.groupId), listOf("about", topic)),
                content = "",
            )
            // Only a Rejected outcome is an error; every other outcome counts as success.
            val outcome = endpoints.handle(event)
            if (outcome is Nip29Endpoints.Outcome.Rejected) {
                throw WorkflowException("SetChannelTopic failed: ${outcome.message}")
            }
            return buildJsonObject { put("updated", true) }
        }

        @Throws(WorkflowException::class)
        override suspend fun addReaction(
            run: RunHandle, emoji: String, messageId: String,
        ): JsonObject {
            // The reacted-to message goes in the e tag, and the buzz:workflow tag keeps this
            // reaction from triggering ReactionAdded workflows.
            val event = identity.signEvent(
                createdAt = nowSecs(),
                kind = 7,
                tags = listOf(
                    listOf("e", messageId),
                    listOf("h", run.groupId),
                    listOf("buzz:workflow", "true"),
                ),
                content = emoji,
            )
            storeSinkEvent(event, "AddReaction")
            return buildJsonObject {
                put("added", true)
                put("event_id", event.id.hex)
            }
        }

        override suspend fun callWebhook(
            run: RunHandle,
            url: String,
            method: String,
            headers: Map<String, String>,
            body: String?,
        ): JsonObject {
            // Webhook steps need a configured caller; without one the step fails with code
            // webhook_failed.
            val caller = webhookCaller
                ?: throw WorkflowException("webhook calls are not configured", code = "webhook_failed")
            // An uncoded WorkflowException is rewrapped with code webhook_failed, while a coded
            // one is rethrown unchanged.
            val response = try {
                caller.call(url, method, headers, body)
            } catch (e: WorkflowException) {
                // Keep the caller's error code; only an uncoded error becomes
                // a webhook failure.
                if (e.code == null) throw WorkflowException(e.message ?: "webhook error", code = "webhook_failed")
                throw e
            }
            return buildJsonObject {
                put("status", response.status)
                put("body", response.body)
            }
        }

        @Throws(WorkflowException::class)
        override suspend fun requestApproval(
            run: RunHandle,
            stepIndex: Int,
            stepId: String,
            approverSpec: String,
            message: String,
            timeoutSecs: Long,
        ): String {
            // The raw id is returned to the Executor, while only its SHA-256 hex is used as the
            // record key and the d tag, so the id itself is neither stored nor published.
            val approvalId = randomUuidString()
            val approvalHashHex = sha256(approvalId.encodeToByteArray()).toHex()
            val now = nowSecs()
            // Record and index row go in one transaction with status 0 and expiresAt = now +
            // timeoutSecs, e.g. now 1000 with timeout 3600 gives 4600.
            store.execute { txn ->
                WorkflowStore.putApproval(
                    txn, dbs, approvalHashHex,
                    WorkflowApprovalRecord(
                        runId = run.runId,
                        workflowId = run.workflowId,
                        stepIndex = stepIndex,
                        expiresAt = now + timeoutSecs,
                        status = 0,
                        approverSpec = approverSpec,
                        stepId = stepId,
                        createdAt = now,
                    ),
                )
                WorkflowStore.putApprovalIndex(txn, dbs, run.runId, stepIndex, now, approvalHashHex)
            }
            // The d tag carries the approval hash, e the run id and h the group.
            val tags = buildList {
                add(listOf("d", approvalHashHex))
                add(listOf("e", run.runId))
                add(listOf("h", run.groupId))
                // Human approver convention: target when the spec is a key.
                if (approverSpec.length == 64 &&
                    PubKey.parse(approverSpec.lowercase()) != null
                ) {
                    // Only a 64-character spec that parses as a key is tagged, lowercased; other
                    // specs produce no p tag.
                    add(listOf("p", approverSpec.lowercase()))
                }
            }
            // Kind 46010 lies in EXECUTION_RANGE, so the listener never treats this announcement
            // as a trigger even without a buzz:workflow tag.
            val event = identity.signEvent(
                createdAt = nowSecs(), kind = 46010,
                tags = tags, content = message,
            )
            storeSinkEvent(event, "RequestApproval")
            return approvalId
        }

        @Throws(WorkflowException::class)
        private suspend fun storeSinkEvent(event: Event, what: String) {
            // Duplicate counts as success, so re-storing an identical event does not fail the
            // step; Failed and any other result abort it, naming the action.
            when (val result = store.storeEvent(event)) {
                is WriteResult.Stored, is WriteResult.Duplicate -> Unit
                is WriteResult.Failed -> throw WorkflowException("$what: store failed: ${result.cause.message}")
                else -> throw WorkflowException("$what: store rejected the event ($result)")
            }
        }
    }

    // Event timestamps and run fields are in seconds, truncated from the injected millisecond
    // clock, e.g. 12_345_678 ms gives 12_345.
    private fun nowSecs(): Long = nowMillis() / 1000

    /** Start the listener, scheduler, and reconcile loops. */
    fun start() {
        // The boot steps finish before any batch is read, so trigger dispatch begins against the
        // loaded registry; if boot fails, the failure is logged and listening still starts.
        listenerJob = scope.launch {
            // Fail runs a prior process left mid-flight, backfill indexes and
            // load the registry from the event log.
            try {
                sweepInterruptedRuns()
                backfillRunIndexes()
                rebuildAll()
            } catch (e: Exception) {
                Log.warn("server", "workflow: boot rebuild failed: ${e.message}")
            }
            // Each event has its own try, so one failing dispatch does not stop the batch or end
            // the loop.
            for (batch in sub.batches) {
                for (entry in batch.events) {
                    try {
                        onCommitted(entry.event)
                    } catch (e: Exception) {
                        Log.warn("server", "workflow: trigger dispatch failed: ${e.message}")
                    }
                }
            }
        }
        // The delay comes first, so the first tick is one schedulerTickMillis after start; a
        // failed tick is logged and the loop keeps going.
        schedulerJob = scope.launch {
            while (true) {
                delay(schedulerTickMillis)
                try {
                    schedulerTick(nowSecs())
                } catch (e: Exception) {
                    Log.warn("server", "workflow: scheduler tick failed: ${e.message}")
                }
            }
        }
        // Periodically rebuild the whole registry from the event log.
        if (reconcileIntervalMillis > 0) {
            // Periodic full rebuilds replace the registry, so a group that missed an incremental
            // reload is corrected on the next pass.
            reconcileJob = scope.launch {
                while (true) {
                    delay(reconcileIntervalMillis)
                    try {
                        rebuildAll()
                    } catch (e: Exception) {
                        Log.warn("server", "workflow: registry reconcile failed: ${e.message}")
                    }
                }
            }
        }
    }

    // Cancelling the subscription stops new batches; runs already launched on the scope are not
    // cancelled here.
    fun stop() {
        sub.cancel()
        listenerJob?.cancel()
        schedulerJob?.cancel()
        reconcileJob?.cancel()
    }

    /**
     * Boot sweep: a pending or running run has no executor after a restart,
     * so it is marked failed. Runs paused for approval stay resumable and are
     * untouched.
     */
    private suspend fun sweepInterruptedRuns() {
        // Interrupted runs are collected in a read pass and then rewritten in a separate write
        // transaction; keys decode to run ids.
        val running = mutableListOf<Pair<String, WorkflowRunRecord>>()
        store.read { txn ->
            txn.forEachFrom(dbs.workflowRun) { keyBytes, valueBytes ->
                val run = WorkflowRunCodec.decode(valueBytes)
                // Status 0 (pending) and 1 (running) are swept; status 2 runs waiting on approval
                // are left alone.
                if (run.status == 1 || run.status == 0) {
                    running += (keyBytes.decodeToString() to run)
                }
                true
            }
        }
        if (running.isEmpty()) return
        // Every collected run becomes status 4 with error 'relay restarted' and a completion time,
        // all in one transaction.
        store.execute { txn ->
            for ((runId, run) in running) {
                WorkflowStore.putRun(
                    txn, dbs, runId,
                    run.copy(
                        status = 4,
                        error = "relay restarted",
                        completedAt = nowSecs(),
                    ),
                )
            }
        }
        Log.info("server") { "workflow: marked ${running.size} interrupted run(s) failed after restart" }
    }

    /** Backfill missing run/approval index rows from the stored runs. */
    private suspend fun backfillRunIndexes() {
        var created = 0
        // The count is captured inside the transaction lambda and logged only when it is non-zero.
        store.execute { txn -> created = WorkflowStore.backfillIndexes(txn, dbs) }
        if (created > 0) Log.info("server") { "workflow: backfilled $created run/approval index row(s)" }
    }

    /**
     * Rebuild the group-keyed registry from the retained kind-30620 events.
     */
    private suspend fun rebuildAll() {
        val collected = HashMap<String, MutableList<RegisteredWorkflow>>()
        // One query for kind 30620, with both default and maximum limit set to 5000 events.
        val events = query.query(
            listOf(Filter(kinds = listOf(30620))),
            defaultLimit = 5000,
            maxLimit = 5000,
        )
        // Events that registeredFrom rejects are dropped; the rest are grouped by their h tag.
        for (event in events) {
            registeredFrom(event)?.let { reg ->
                collected.getOrPut(reg.groupId) { mutableListOf() } += reg
            }
        }
        // The whole map is swapped in one assignment, which also removes groups that no longer
        // have any valid definition.
        registryMutex.withLock { registry = collected }
    }

    /** A kind-5 delete of a registered 30620 reloads its group. */
    private suspend fun onWorkflowDefDeleted(event: Event) {
        // Only a tags whose coordinate starts with 30620 count; split limit 3 keeps the third part
        // whole, e.g. '30620:pk:id' gives ['30620', 'pk', 'id'].
        for (tag in event.tags) {
            if (tag.size >= 2 && tag[0] == "a") {
                val parts = tag[1].split(':', limit = 3)
                if (parts.size >= 3 && parts[0] == "30620") {
                    // The group comes from the loaded registry, so deleting an id that is
                    // unparsable or not registered changes nothing.
                    val workflowId = parseWorkflowUuid(parts[2]) ?: continue
                    val groupId = findWorkflow(workflowId)?.groupId ?: continue
                    invalidateGroup(groupId)
                }
            }
        }
    }

    /**
     * Reload one group's workflow definitions from the retained kind-30620
     * events and replace that group's registry entry.
     */
    suspend fun invalidateGroup(groupId: String) {
        // The query matches on the h tag, but the result is re-filtered by groupId because
        // registeredFrom takes the event's first h tag, which may differ from the one that
        // matched.
        val events = query.query(
            listOf(Filter(kinds = listOf(30620), tags = mapOf('h' to listOf(groupId)))),
            defaultLimit = 5000,
            maxLimit = 5000,
        )
        val workflows = events.mapNotNull { registeredFrom(it) }.filter { it.groupId == groupId }
        registryMutex.withLock {
            // An empty result removes the group key instead of storing an empty list.
            registry = if (workflows.isEmpty()) {
                registry - groupId
            } else {
                registry + (groupId to workflows)
            }
        }
    }

    // Yields a workflow only when the h and d tags exist, d parses as a UUID, stored definition
    // metadata exists with the same owner and group, and the YAML parses.
    private fun registeredFrom(event: Event): RegisteredWorkflow? {
        val groupId = event.firstTagValue("h") ?: return null
        val workflowId = parseWorkflowUuid(event.firstTagValue("d") ?: return null) ?: return null
        // Ownership is taken from the stored definition metadata; an event alone is not enough to
        // register.
        val meta = store.read { txn -> WorkflowStore.readDefMeta(txn, dbs, workflowId) } ?: return null
        // The recorded owner and group must match the event's author and h tag.
        if (meta.owner != event.pubkey || meta.groupId != groupId) return null
        val def = try {
            WorkflowDefs.parseYaml(event.content)
        } catch (_: WorkflowException) {
            // A YAML error drops only this definition instead of failing the whole rebuild or
            // reload.
            return null
        }
        return RegisteredWorkflow(workflowId, event.pubkey, groupId, def)
    }

    // Reads the volatile map without the mutex; an unknown group gives an empty list.
    internal fun workflowsForGroup(groupId: String): List<RegisteredWorkflow> =
        registry[groupId].orEmpty()

    // Flattens every group's list; findWorkflow scans it linearly and returns the first id match.
    private fun allWorkflows(): List<RegisteredWorkflow> = registry.values.flatten()

    /** Look up a registered workflow by id. */
    internal fun findWorkflow(workflowId: String): RegisteredWorkflow? =
        allWorkflows().firstOrNull { it.workflowId == workflowId }

    /**
     * Live owner-authority check: the owner must still be a member, and an
     * elevated-authority definition additionally needs the live MODERATE
     * capability. Any lookup failure fails closed.
     */
    suspend fun ownerAuthorityAllows(reg: RegisteredWorkflow): Boolean = try {
        // Membership is checked first, so a non-member is refused without a capability lookup, and
        // a member whose definition is not elevated is allowed without one.
        when {
            !directory.isMember(reg.groupId, reg.owner) -> false
            !reg.def.requiresElevatedAuthority() -> true
            else -> directory.can(reg.groupId, reg.owner, GroupAction.MODERATE)
        }
    } catch (e: Exception) {
        // Fail closed: a lookup failure must never authorize an action.
        Log.warn("server", "workflow ${reg.workflowId}: authority lookup failed (fail closed): ${e.message}")
        false
    }

    /** Handle one committed event: registry maintenance or trigger dispatch. */
    private suspend fun onCommitted(event: Event) {
        // Definition commits and deletions only maintain the registry; they never start runs
        // themselves.
        if (event.kind == 30620) {
            // A definition commit reloads its group.
            event.firstTagValue("h")?.let { invalidateGroup(it) }
            return
        }
        if (event.kind == 5) {
            // A deletion of a registered definition reloads its group.
            onWorkflowDefDeleted(event)
            return
        }
        // Loop guard: skip execution-range kinds, gift wraps, kinds no
        // trigger listens to, and events the sink stamped buzz:workflow.
        if (WorkflowKinds.EXECUTION_RANGE.contains(event.kind) ||
            event.kind == 1059 ||
            (event.kind != 9 &&
                event.kind != 7 &&
                event.kind != 40008)
        ) return
        // Matches on the tag name alone, whatever its value.
        if (event.tags.any { it.firstOrNull() == "buzz:workflow" }) return
        // An event with no h tag belongs to no group and starts nothing.
        val groupId = event.firstTagValue("h") ?: return
        val candidates = workflowsForGroup(groupId)
        if (candidates.isEmpty()) return
        // Built once and shared by every candidate workflow for this event.
        val ctx = buildTriggerContext(event, groupId)
        // Checks run in order (enabled, trigger kind, filter, live authority), so the directory is
        // queried only for workflows that would otherwise fire.
        for (reg in candidates) {
            if (!reg.def.enabled) continue
            if (!triggerMatches(reg.def.trigger, event.kind)) continue
            if (!shouldFire(reg, ctx)) continue
            if (!ownerAuthorityAllows(reg)) {
                Log.debug("server") {
                    "workflow ${reg.workflowId}: owner authority check failed — skipping"
                }
                continue
            }
            startRun(reg, ctx)
        }
    }

    // Schedule and Webhook triggers never match a committed event; schedules fire from
    // schedulerTick instead.
    private fun triggerMatches(trigger: TriggerDef, kind: Int): Boolean = when (trigger) {
        is TriggerDef.MessagePosted -> kind == 9
        is TriggerDef.ReactionAdded -> kind == 7
        is TriggerDef.DiffPosted -> kind == 40008
        is TriggerDef.Schedule, TriggerDef.Webhook -> false
    }

    /**
     * A trigger filter error skips the run with a warning; it never fires.
     */
    private fun shouldFire(reg: RegisteredWorkflow, ctx: TriggerContext): Boolean {
        when (val trigger = reg.def.trigger) {
            is TriggerDef.ReactionAdded -> {
                // A null emoji matches any reaction; otherwise the reaction content must equal it
                // exactly.
                val want = trigger.emoji
                if (want != null && want != ctx.emoji) return false
            }
            is TriggerDef.MessagePosted -> {
                val filter = trigger.filter
                // When a filter is present its result decides; without one the trigger fires.
                if (filter != null) return evalFilter(reg, filter, ctx)
            }
            is TriggerDef.DiffPosted -> {
                val filter = trigger.filter
                if (filter != null) return evalFilter(reg, filter, ctx)
            }
            else -> Unit
        }
        return true
    }

    private fun evalFilter(reg: RegisteredWorkflow, expr: String, ctx: TriggerContext): Boolean =
        try {
            // Evaluated against the trigger context with no step outputs, since no step has run
            // yet.
            Condition.evaluate(expr, ctx, emptyMap())
        } catch (e: WorkflowException) {
            Log.warn("server", "workflow ${reg.workflowId}: trigger filter error: ${e.message} — skipping")
            false
        }

    /** The frozen trigger capture the core Executor interpolates against. */
    internal fun buildTriggerContext(event: Event, groupId: String): TriggerContext {
        val actor = event.pubkey.hex
        // Non-reaction events get an empty emoji.
        val emoji = if (event.kind == 7) event.content else ""
        // The reacted-to message id: the last 64-hex `e` tag on the reaction.
        val targetId = if (event.kind == 7) {
            // Hex is checked case-insensitively and the last match wins, e.g. tags [e, A] then [e,
            // B], both 64-hex, give B; with no match the reaction's own id is used.
            event.tags.lastOrNull { tag ->
                tag.size >= 2 && tag[0] == "e" && tag[1].length == 64 && tag[1].all { ch ->
                    ch.isDigit() || ch in 'a'..'f' || ch in 'A'..'F'
                }
            }?.get(1) ?: event.id.hex
        } else {
            event.id.hex
        }
        // The timestamp is the event's created_at seconds as a decimal string.
        return TriggerContext(
            text = event.content,
            author = actor,
            channelId = groupId,
            timestamp = event.createdAt.toString(),
            emoji = emoji,
            messageId = targetId,
        )
    }

    /**
     * Create the pending run and its run-index row, then dispatch the
     * executor. Returns the run id.
     */
    suspend fun startRun(reg: RegisteredWorkflow, ctx: TriggerContext): String {
        // Run record and index row are written in one transaction, so this path never leaves an
        // index row without its run.
        val runId = randomUuidString()
        val now = nowSecs()
        store.execute { txn ->
            WorkflowStore.putRun(
                txn, dbs, runId,
                WorkflowRunRecord(
                    workflowId = reg.workflowId,
                    status = 0,
                    currentStep = 0,
                    traceJson = "[]",
                    triggerCtxJson = ctx.toJson().toString(),
                    error = null,
                    createdAt = now,
                ),
            )
            WorkflowStore.putRunIndex(txn, dbs, reg.workflowId, now, runId)
        }
        // Execution is launched asynchronously, so the id is returned while the run may still be
        // pending.
        scope.launch { executeRun(reg, ctx, runId, startIndex = 0, initialOutputs = emptyMap(), prefixTrace = emptyList()) }
        return runId
    }

    /**
     * Resume a run paused for approval from the step after the approval, if
     * the run is still waiting for it.
     */
    fun launchResume(reg: RegisteredWorkflow, approval: WorkflowApprovalRecord) {
        // Resumes only a run still at status 2; a cancelled, failed, missing or already-resumed
        // run is skipped.
        scope.launch {
            val runRecord = store.read { txn -> WorkflowStore.readRun(txn, dbs, approval.runId) }
            if (runRecord == null || runRecord.status != 2) {
                Log.warn("server", "workflow resume: run ${approval.runId} not waiting for approval — skipping")
                return@launch
            }
            val trace = parseTrace(runRecord.traceJson)
            val ctx = parseCtx(runRecord.triggerCtxJson)
            // Continues after the approval step, e.g. an approval at step 2 resumes at step 3,
            // with earlier outputs rebuilt from the trace so later steps can still reference them.
            val nextIndex = approval.stepIndex + 1
            val priorOutputs = Executor.outputsFromTrace(trace)
            // The stored trace is passed as the prefix, so the resumed steps are appended to it
            // rather than replacing it.
            executeRun(reg, ctx, approval.runId, nextIndex, priorOutputs, trace)
        }
    }

    /** Cancel (rather than resume) a run whose approval was denied. */
    suspend fun cancelDeniedRun(runId: String, approverHex: String) {
        // Read and write share one transaction, and only a run at status 2 becomes status 5; a
        // missing run or any other status is left untouched.
        store.execute { txn ->
            val run = WorkflowStore.readRun(txn, dbs, runId) ?: return@execute
            if (run.status != 2) return@execute
            WorkflowStore.putRun(
                txn, dbs, runId,
                run.copy(
                    status = 5,
                    error = "workflow cancelled: approval denied by $approverHex",
                    completedAt = nowSecs(),
                ),
            )
        }
    }

    private suspend fun executeRun(
        reg: RegisteredWorkflow,
        ctx: TriggerContext,
        runId: String,
        startIndex: Int,
        initialOutputs: Map<String, JsonElement>,
        prefixTrace: List<JsonObject>,
    ) {
        // Non-blocking: when all 100 permits are taken, the run fails at once with
        // capacity_exceeded instead of waiting.
        if (!runPermits.tryAcquire()) {
            updateRun(runId) {
                it.copy(
                    status = 4,
                    error = "capacity exceeded",
                    errorCode = "capacity_exceeded",
                    completedAt = nowSecs(),
                )
            }
            return
        }
        // The try begins only after a permit is acquired, so the finally releases exactly that
        // permit, even if the executor throws.
        try {
            // Marks the run as running at its start step; startedAt of 0 means unset, so only the
            // first execution sets it.
            updateRun(runId) {
                it.copy(
                    status = 1,
                    currentStep = startIndex,
                    // Preserve a resumed run's original start time.
                    startedAt = if (it.startedAt == 0L) nowSecs() else it.startedAt,
                )
            }
            val workflowRun = RunHandle(
                runId = runId,
                workflowId = reg.workflowId,
                groupId = reg.groupId,
                ownerPubkeyHex = reg.owner.hex,
            )
            // The executor gets the shared sink, so side-effecting steps go through
            // WorkflowActionSinkImpl with this run's handle.
            when (val outcome = Executor.executeSteps(
                reg.def, ctx, workflowRun, sink, startIndex, initialOutputs,
            )) {
                is ExecutionOutcome.Completed -> updateRun(runId) {
                    it.copy(
                        status = 3,
                        currentStep = outcome.stepCount,
                        traceJson = traceJson(prefixTrace + outcome.trace),
                        error = null,
                        errorCode = null,
                        completedAt = nowSecs(),
                    )
                }
                is ExecutionOutcome.Suspended -> updateRun(runId) {
                    // A suspended run keeps completedAt unset and records the step that paused it,
                    // leaving it at status 2 for launchResume or cancelDeniedRun.
                    it.copy(
                        status = 2,
                        currentStep = outcome.stepIndex,
                        traceJson = traceJson(prefixTrace + outcome.trace),
                        error = null,
                    )
                }
                is ExecutionOutcome.Failed -> {
                    Log.info("server") { "workflow run $runId failed: ${outcome.error}" }
                    updateRun(runId) {
                        // Failure keeps the executor's error text and code, plus the failing step
                        // index and the combined trace.
                        it.copy(
                            status = 4,
                            currentStep = outcome.stepIndex,
                            traceJson = traceJson(prefixTrace + outcome.trace),
                            error = outcome.error,
                            errorCode = outcome.code,
                            completedAt = nowSecs(),
                        )
                    }
                }
            }
        } finally {
            runPermits.release()
        }
    }

    // Read-modify-write inside one transaction; a missing run makes this a no-op.
    private suspend fun updateRun(runId: String, mutate: (WorkflowRunRecord) -> WorkflowRunRecord) {
        store.execute { txn ->
            val current = WorkflowStore.readRun(txn, dbs, runId) ?: return@execute
            WorkflowStore.putRun(txn, dbs, runId, mutate(current))
        }
    }

    // Writes the entries as one JSON array string, the same shape that parseTrace reads back.
    private fun traceJson(entries: List<JsonObject>): String =
        buildJsonArray { entries.forEach { add(it) } }.toString()

    /** Parse a stored trace into its object entries; malformed input yields an empty list. */
    internal fun parseTrace(raw: String): List<JsonObject> = try {
        json.parseToJsonElement(raw).jsonArray.mapNotNull { it as? JsonObject }
    } catch (_: Exception) {
        emptyList()
    }

    // A null decode or a parse failure yields an empty TriggerContext instead of aborting the
    // resume.
    private fun parseCtx(raw: String): TriggerContext = try {
        TriggerContext.fromJson(json.parseToJsonElement(raw).jsonObject) ?: TriggerContext()
    } catch (_: Exception) {
        TriggerContext()
    }

    /**
     * Schedule loop: cron (per-minute fire instant) and interval (in-memory
     * pre-filter, then the durable schedule claim). Each fire that wins its
     * claim creates a run and dispatches it.
     */
    internal suspend fun schedulerTick(now: Long) {
        // Goes through every group's workflows; only enabled workflows with a Schedule trigger go
        // on.
        for (reg in allWorkflows()) {
            val schedule = reg.def.trigger as? TriggerDef.Schedule ?: continue
            if (!reg.def.enabled) continue
            val cron = schedule.cron
            val interval = schedule.interval
            // Exactly one of cron or interval must be set; both or neither skips the workflow.
            val fireAt: Long = when {
                cron != null && interval == null -> {
                    // A null instant means this cron does not fire on this tick.
                    FireInstants.cronFireInstant(cron, now, 60L) ?: continue
                }
                cron == null && interval != null -> {
                    // In-memory interval pre-filter: seeded from the store's
                    // latest fire when not yet known.
                    val latest = lastFired[reg.workflowId]
                        ?: store.read { txn -> WorkflowStore.latestFire(txn, dbs, reg.workflowId) }
                    // The in-memory value is seeded from the store only when unknown; a false
                    // pre-filter skips the workflow without touching the durable claim.
                    if (!FireInstants.intervalPrefilterShouldFire(lastFired, reg.workflowId, interval, latest, now)) continue
                    FireInstants.intervalFireInstant(interval, now) ?: continue
                }
                else -> continue
            }
            // Authority is checked before claiming, so a refused owner uses up no fire instant.
            if (!ownerAuthorityAllows(reg)) continue
            val ctx = TriggerContext(
                channelId = reg.groupId,
                timestamp = now.toString(),
            )
            // The run id is created before the claim because claimFire is given it together with
            // the fire instant.
            val runId = randomUuidString()
            var claimed = false
            // Claim, run record and index row share one transaction, so a lost claim writes no
            // run.
            store.execute { txn ->
                // Only a fire that wins the durable claim creates a run.
                claimed = WorkflowStore.claimFire(txn, dbs, reg.workflowId, fireAt, runId)
                if (claimed) {
                    WorkflowStore.putRun(
                        txn, dbs, runId,
                        WorkflowRunRecord(
                            workflowId = reg.workflowId,
                            status = 0,
                            currentStep = 0,
                            traceJson = "[]",
                            triggerCtxJson = ctx.toJson().toString(),
                            error = null,
                            createdAt = now,
                        ),
                    )
                    WorkflowStore.putRunIndex(txn, dbs, reg.workflowId, now, runId)
                }
            }
            // The in-memory fire time is updated whether or not this process won the claim.
            if (interval != null) lastFired[reg.workflowId] = now
            if (claimed) {
                Log.info("server") { "workflow ${reg.workflowId}: ${if (interval != null) "interval" else "cron"} trigger fired (run $runId)" }
                // Only a won claim starts execution, from step 0 with no outputs and an empty
                // trace.
                scope.launch { executeRun(reg, ctx, runId, 0, emptyMap(), emptyList()) }
            }
        }
    }
}
