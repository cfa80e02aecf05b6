/*
 * Handles four workflow event kinds and the HTTP webhook entry point. `handle` sends each event to
 * one of `saveDefinition`, `manualTrigger` or `approve`, and `fire` serves webhook calls with
 * HTTP-style status codes. Saves validate tags, membership, YAML and ownership first. The
 * compare-and-set check, event store, metadata write and secret change then run in order under
 * `saveMutex`. Manual and webhook runs pass the same gates before `runtime.startRun`: the record
 * exists, both enabled flags are set, and the owner still has authority. Approvals check the
 * token, re-read the record inside a write transaction, and then resume or cancel the waiting run.
 */
package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.buzz.BuzzDatabases
import tools.relay.newlay.store.buzz.WorkflowApprovalStatus
import tools.relay.newlay.store.buzz.WorkflowDefMetaRecord
import tools.relay.newlay.store.buzz.WorkflowStore
import tools.relay.newlay.workflow.TriggerContext
import tools.relay.newlay.workflow.TriggerDef
import tools.relay.newlay.workflow.WebhookSecrets
import tools.relay.newlay.workflow.WorkflowDefs
import tools.relay.newlay.workflow.WorkflowException

/**
 * The workflow application service. Owns workflow definition persistence (kind `30620`),
 * manual runs (kind `46020`), approval grants/denials (kinds `46030`/`46031`) and webhook
 * triggers.
 *
 * Definitions are replaceable: a new event with the same `(owner, workflow_id)` supersedes prior
 * ones via [WorkflowStore.putDefMeta]. Webhook secrets auto-generate on creation and survive
 * subsequent updates unless the new trigger isn't a webhook.
 *
 * Authority model: saving requires channel membership (via [GroupDirectory.isMember]);
 * `call_webhook` actions additionally require `MODERATE` authority (via [GroupDirectory.can]).
 * Manual and webhook triggers are admitted only while the owner's authority still allows the
 * workflow. Approvals re-check the approver spec before recording the decision.
 */
class WorkflowService(
    private val store: Store,
    private val dbs: BuzzDatabases,
    private val directory: GroupDirectory,
    private val runtime: WorkflowRuntime,
    /** Event reads for CAS checks. */
    private val query: EventQuery,
    /** Injectable clock for freshness and approval-expiry checks. */
    private val nowMillis: () -> Long = { currentWallclockMillis() },
) : CommandHandler, WorkflowWebhookEngine {

    // Shared parser that turns manual-trigger content and webhook bodies into JSON trees, which
    // are then flattened into string fields.
    private val json = Json { ignoreUnknownKeys = true }

    /** Serializes workflow saves so CAS checks and supersession cannot interleave. */
    private val saveMutex = Mutex()

    // Must name exactly the kinds that `handle` dispatches. Any other kind reaching `handle` falls
    // through to `NotMine`.
    override fun routes(event: Event): Boolean =
        event.kind == 30620 ||
            event.kind == 46020 ||
            event.kind == 46030 ||
            event.kind == 46031

    override suspend fun handle(event: Event, ctx: ConnectionContext): CommandOutcome = when (event.kind) {
        30620 -> saveDefinition(event)
        46020 -> manualTrigger(event)
        46030 -> approve(event, grant = true)
        46031 -> approve(event, grant = false)
        else -> CommandOutcome.NotMine
    }

    // Integer division truncates, so 12_999 ms becomes 12 s. Freshness and approval-expiry checks
    // compare against this seconds value.
    private fun nowSecs(): Long = nowMillis() / 1000L

    private fun rej(message: String): CommandOutcome.Rejected = CommandOutcome.Rejected(message)

    // Check order matters. Cheap tag checks and membership come before YAML parsing. The store is
    // touched only after the elevated-authority, ownership and managed-channel checks pass.
    private suspend fun saveDefinition(event: Event): CommandOutcome {
        val channelId = event.firstTagValue("h")
            ?: return rej("invalid: missing h tag (channel_id)")
        val dTag = event.firstTagValue("d")
            ?: return rej("invalid: missing d tag (workflow_id)")
        val workflowId = parseWorkflowUuid(dTag)
            ?: return rej("invalid: bad workflow_id format")
        if (!directory.isMember(channelId, event.pubkey)) {
            return rej("forbidden: not a member of this channel")
        }
        val def = try {
            WorkflowDefs.parseYaml(event.content)
        } catch (e: WorkflowException) {
            return rej("invalid: workflow YAML parse error: ${e.message}")
        }
        if (def.requiresElevatedAuthority() &&
            !directory.can(channelId, event.pubkey, GroupAction.MODERATE)
        ) {
            return rej("forbidden: workflows with call_webhook actions require the owner or admin role")
        }
        val existing = store.read { txn -> WorkflowStore.readDefMeta(txn, dbs, workflowId) }
        // Once metadata exists, a workflow id stays bound to its first owner and channel. A save
        // from another pubkey, or one moving the workflow to another channel, is refused.
        if (existing != null && (existing.owner != event.pubkey || existing.groupId != channelId)) {
            return rej("forbidden: workflow belongs to a different owner or channel")
        }
        // Only managed channels can host workflows.
        if (!directory.group(channelId).managed) {
            return rej("invalid: workflow channel not found")
        }
        val webhook = def.trigger is TriggerDef.Webhook
        val expectedRevision = event.firstTagValue("expected-revision")
        // `withLock` is inline, so the `return`s inside it leave `saveDefinition` itself. The
        // mutex is still released on those paths.
        val generatedSecret = saveMutex.withLock {
            // A secret is generated only for a webhook trigger with no stored secret. If a later
            // check rejects the save, the value is dropped and nothing is persisted.
            val newSecret = if (
                webhook && store.read { txn -> WorkflowStore.readSecret(txn, dbs, workflowId) } == null
            ) {
                randomUuidString()
            } else {
                null
            }
            // The compare-and-set runs only when the client sends `expected-revision`. Saves
            // without it skip straight to storing.
            if (expectedRevision != null) {
                // Takes the newest stored definition event from this author with the same `d` tag,
                // if there is one.
                val latest = query.query(
                    listOf(
                        Filter(
                            authors = listOf(event.pubkey),
                            kinds = listOf(30620),
                            tags = mapOf('d' to listOf(dTag)),
                        ),
                    ),
                    1,
                    1,
                ).firstOrNull()
                val latestId = latest?.id?.hex
                // Accepts only 64 hex characters and normalizes them to lowercase, so an uppercase
                // id still matches `latestId`.
                val expected = expectedRevision
                    .takeIf { it.length == 64 && it.all { c -> c.isDigit() || c in 'a'..'f' || c in 'A'..'F' } }
                    ?.lowercase()
                // This re-submission check comes before the expected value is validated. Resending
                // the event that is already latest returns `Ok` even if its `expected-revision` is
                // malformed.
                if (latestId == event.id.hex) return CommandOutcome.Ok("duplicate: already processed")
                if (expected == null) return rej("invalid: bad expected workflow revision")
                if (latestId == null) return rej("conflict: workflow revision does not exist")
                if (latestId != expected) return rej("conflict: workflow changed since it was loaded")
            }
            // Only `Stored` continues to the metadata write. Every other result returns early, so
            // the metadata and secret never get ahead of the stored event.
            when (val writeResult = store.storeEvent(event)) {
                WriteResult.Stored -> Unit
                // A lost race counts as a conflict only when the client asked for compare-and-set.
                // Otherwise it is reported like a duplicate.
                WriteResult.Superseded -> return if (expectedRevision != null) {
                    rej("conflict: workflow update was superseded; refresh and try again")
                } else {
                    CommandOutcome.Ok("duplicate: already processed")
                }
                WriteResult.Duplicate -> return CommandOutcome.Ok("duplicate: already processed")
                is WriteResult.Failed -> return rej(
                    RejectPrefix.Error.format(writeResult.cause.message ?: "store failed"),
                )
                else -> return rej(
                    RejectPrefix.Error.format("store rejected the event ($writeResult)"),
                )
            }
            store.execute { txn ->
                WorkflowStore.putDefMeta(
                    txn,
                    dbs,
                    workflowId,
                    WorkflowDefMetaRecord(event.pubkey, channelId, def.enabled),
                )
                // Three cases: a new webhook stores its fresh secret, and a non-webhook trigger
                // deletes any old secret. A webhook that already had a secret matches neither
                // branch and keeps its secret.
                if (newSecret != null) {
                    WorkflowStore.putSecret(txn, dbs, workflowId, newSecret)
                } else if (!webhook) {
                    WorkflowStore.removeSecret(txn, dbs, workflowId)
                }
            }
            newSecret
        }
        // Reached only after a successful store, and outside the lock. Duplicate and conflict
        // returns skip it.
        runtime.invalidateGroup(channelId)
        // `webhook_secret` appears only on the save that created the secret. Later saves return
        // just `workflow_id`, so the secret is shown to the client once.
        val body = buildString {
            append("{\"workflow_id\":\"").append(workflowId).append('"')
            if (generatedSecret != null) {
                append(",\"webhook_secret\":\"").append(generatedSecret).append('"')
            }
            append('}')
        }
        return CommandOutcome.okJson(body)
    }

    private suspend fun manualTrigger(event: Event): CommandOutcome {
        if (!CommandFreshness.isFresh(event, nowSecs())) {
            return rej(RejectPrefix.Invalid.format("event timestamp out of range"))
        }
        // `d` takes precedence over `e` when both tags are present.
        val ref = event.firstTagValue("d") ?: event.firstTagValue("e")
            ?: return rej("invalid: missing workflow reference (d or e tag)")
        val workflowId = parseWorkflowUuid(ref)
            ?: return rej("invalid: bad workflow_id format")
        val record = store.read { txn -> WorkflowStore.readDefMeta(txn, dbs, workflowId) }
            ?: return rej("invalid: workflow not found")
        if (record.owner != event.pubkey) {
            return rej("forbidden: not authorized to trigger this workflow")
        }
        val workflow = runtime.findWorkflow(workflowId)
        // Both the stored record and the runtime's loaded definition must be enabled. The workflow
        // must also be registered with the runtime.
        if (!record.enabled || workflow == null || !workflow.def.enabled) {
            return rej("forbidden: workflow is disabled or inactive")
        }
        // Runs execute with the owner's current authority, so check it before admitting the run.
        if (!runtime.ownerAuthorityAllows(workflow)) {
            return rej("forbidden: not authorized to trigger this workflow")
        }
        // Unlike webhook runs, manual runs record the triggering pubkey as `author`. Their content
        // fields are passed through as `webhookFields`.
        val context = TriggerContext(
            author = event.pubkey.hex,
            channelId = workflow.groupId,
            webhookFields = contentFields(event.content),
        )
        val runId = runtime.startRun(workflow, context)
        return CommandOutcome.okJson("{\"run_id\":\"$runId\"}")
    }

    /** The event content as flat string fields. Non-object content yields no fields. */
    private fun contentFields(content: String): Map<String, String> {
        // Empty text, malformed JSON and valid non-object JSON such as `[1,2]` all give an empty
        // map rather than a rejection.
        if (content.isEmpty()) return emptyMap()
        val parsed = try {
            json.parseToJsonElement(content) as? JsonObject
        } catch (_: Exception) {
            null
        } ?: return emptyMap()
        // String values lose their quotes, and other values keep their JSON text. For example,
        // `{"a":"x","n":5,"o":{"k":1}}` becomes a→x, n→5 and o→`{"k":1}`.
        return parsed.entries.associate { (key, value) ->
            key to
                if (value is kotlinx.serialization.json.JsonPrimitive && value.isString) {
                    value.content
                } else {
                    value.toString()
                }
        }
    }

    private suspend fun approve(event: Event, grant: Boolean): CommandOutcome {
        if (!CommandFreshness.isFresh(event, nowSecs())) {
            return rej(RejectPrefix.Invalid.format("event timestamp out of range"))
        }
        val ref = event.firstTagValue("d") ?: event.firstTagValue("e")
            ?: return rej("invalid: missing approval reference (d or e tag)")
        // The token must be non-empty, even-length lowercase hex after trimming. For example, `
        // AB12 ` becomes `ab12` and passes, while `abc` fails on odd length.
        val approvalId = ref.trim().lowercase()
        if (approvalId.isEmpty() || approvalId.length % 2 != 0 ||
            !approvalId.all { it.isDigit() || it in 'a'..'f' }
        ) {
            return rej("invalid: bad approval token hash hex")
        }
        val record = store.read { txn -> WorkflowStore.readApproval(txn, dbs, approvalId) }
            ?: return rej("invalid: approval not found")
        // Status 0 is pending.
        if (record.status != 0) {
            return rej("invalid: approval already ${WorkflowApprovalStatus.name(record.status)}")
        }
        // The check is strict: a request exactly at `expiresAt` seconds is still accepted.
        if (nowSecs() > record.expiresAt) {
            return rej("invalid: approval token has expired")
        }
        checkApproverSpec(record.approverSpec, event.pubkey.hex)?.let { return rej(it) }
        // Set when the record vanished or left pending between the first read and this
        // transaction. Only the writer that still sees status 0 records its decision.
        var acted = false
        store.execute { txn ->
            val current = WorkflowStore.readApproval(txn, dbs, approvalId)
            if (current == null || current.status != 0) {
                acted = true // decided by someone else since the first read
            } else {
                WorkflowStore.putApproval(
                    txn,
                    dbs,
                    approvalId,
                    current.copy(
                        // 1 = granted, 2 = denied
                        status = if (grant) 1 else 2,
                        approverPubkey = event.pubkey,
                        note = event.content.ifEmpty { null },
                    ),
                )
            }
        }
        if (acted) return rej("invalid: approval already acted on (race)")
        // A grant is reported as successful even when the workflow is no longer registered. In
        // that case the run is not resumed and only a warning is logged.
        if (grant) {
            val workflow = runtime.findWorkflow(record.workflowId)
            if (workflow == null) {
                Log.warn("server", "workflow grant: definition ${record.workflowId} no longer registered")
            } else {
                runtime.launchResume(workflow, record)
            }
            return CommandOutcome.okJson("{\"status\":\"granted\",\"run_id\":\"${record.runId}\"}")
        }
        // A denial cancels the waiting run and passes the denier's pubkey hex.
        runtime.cancelDeniedRun(record.runId, event.pubkey.hex)
        return CommandOutcome.okJson("{\"status\":\"denied\",\"run_id\":\"${record.runId}\"}")
    }

    // Approver spec matching: "any" | "<pubkey hex>". Other specs are not yet supported.
    private fun checkApproverSpec(approverSpec: String, requesterHex: String): String? {
        // Returns `null` when the requester may decide, and otherwise the rejection message. A
        // blank spec or `any` (after trimming) admits every requester.
        val spec = approverSpec.trim()
        if (spec.isEmpty() || spec == "any") return null
        // A 64-character hex spec names one approver, compared case-insensitively. Hex of any
        // other length, and every other string, falls to the unsupported message.
        if (spec.length == 64 && spec.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            return if (spec.lowercase() == requesterHex.lowercase()) {
                null
            } else {
                "forbidden: not the designated approver for this request"
            }
        }
        return "forbidden: approver spec '$spec' is not yet supported"
    }

    // Gates run in this order: id format (400), metadata and runtime registration (404), webhook
    // trigger type (400), stored secret and match (401), body JSON (400), then enabled and
    // authority (404).
    override suspend fun fire(
        workflowIdRaw: String,
        providedSecret: String?,
        body: ByteArray,
    ): WorkflowWebhookEngine.Result {
        val workflowId = parseWorkflowUuid(workflowIdRaw)
            ?: return fireError(400, "invalid workflow UUID")
        val record = store.read { txn -> WorkflowStore.readDefMeta(txn, dbs, workflowId) }
            ?: return fireError(404, "workflow not found")
        val workflow = runtime.findWorkflow(workflowId)
            ?: return fireError(404, "workflow not found")
        if (workflow.def.trigger !is TriggerDef.Webhook) {
            return fireError(400, "workflow does not have a webhook trigger")
        }
        val secret = store.read { txn -> WorkflowStore.readSecret(txn, dbs, workflowId) }
            ?: return fireError(401, "webhook secret required but not configured — re-save the workflow to generate one")
        // A missing secret is verified as an empty string, so it fails unless the stored secret
        // matches an empty one.
        if (!WebhookSecrets.verify(providedSecret ?: "", secret)) {
            Log.warn("server", "webhook: invalid secret for workflow $workflowId")
            return fireError(401, "authentication failed")
        }
        // An empty body gives no fields. Malformed JSON is rejected with 400, while valid
        // non-object JSON gives no fields. Values are flattened the same way as in
        // `contentFields`.
        val fields = if (body.isEmpty()) {
            emptyMap()
        } else {
            val value = try {
                json.parseToJsonElement(body.decodeToString())
            } catch (e: Exception) {
                return fireError(400, "invalid JSON body: ${e.message}")
            }
            (value as? JsonObject)?.entries?.associate { (key, item) ->
                key to
                    if (item is kotlinx.serialization.json.JsonPrimitive &&
                        item.isString
                    ) {
                        item.content
                    } else {
                        item.toString()
                    }
            } ?: emptyMap()
        }
        // Disabled workflows and lost owner authority report the same 404 as a missing workflow,
        // so callers cannot tell these cases apart.
        if (!record.enabled || !workflow.def.enabled) {
            return fireError(404, "workflow not found")
        }
        if (!runtime.ownerAuthorityAllows(workflow)) {
            return fireError(404, "workflow not found")
        }
        // Webhook runs carry no author, only the channel and body fields.
        val context = TriggerContext(channelId = workflow.groupId, webhookFields = fields)
        val runId = runtime.startRun(workflow, context)
        return WorkflowWebhookEngine.Result.Accepted(runId, workflowId)
    }

    private fun fireError(status: Int, message: String): WorkflowWebhookEngine.Result =
        WorkflowWebhookEngine.Result.Error(status, message)
}
