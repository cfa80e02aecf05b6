package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import tools.relay.newlay.store.buzz.WorkflowApprovalRecord
import tools.relay.newlay.store.buzz.WorkflowApprovalStatus
import tools.relay.newlay.store.buzz.WorkflowRunRecord
import tools.relay.newlay.store.buzz.WorkflowRunStatus
import tools.relay.newlay.store.buzz.WorkflowStore

/**
 * The owner-facing workflow-run **read API**. Both endpoints need the relay's NIP-98 read auth
 * (plus relay membership when [WorkflowApiOptions.isRelayMember] is wired) and then the workflow's
 * supergroup access check: a private or hidden supergroup is readable by its members only.
 */

/** `limit` default when omitted. */
private const val DEFAULT_RUN_LIMIT: Int = 20

/** `limit` ceiling — values outside `1..MAX_RUN_LIMIT` are rejected with a 400. */
private const val MAX_RUN_LIMIT: Int = 100

/**
 * Parses a run's stored [WorkflowRunRecord.traceJson] back into the API's `execution_trace` array.
 * `ignoreUnknownKeys` tolerates additional fields.
 */
private val traceParser: Json = Json { ignoreUnknownKeys = true }

/**
 * Register the two owner-read endpoints:
 *
 *  - `GET /workflows/{workflow_id}/runs` — paged run history.
 *  - `GET /workflows/{workflow_id}/runs/{run_id}/approvals` — the run's approval rows.
 */
fun Route.workflowApiRoutes(options: WorkflowApiOptions, wallclockMillis: () -> Long) {
    get("/workflows/{workflowId}/runs") {
        handleRuns(call, options, wallclockMillis)
    }
    get("/workflows/{workflowId}/runs/{runId}/approvals") {
        handleApprovals(call, options, wallclockMillis)
    }
}

/** `GET /workflows/{workflow_id}/runs` — cursor-paged run history. */
private suspend fun handleRuns(
    call: ApplicationCall,
    options: WorkflowApiOptions,
    wallclockMillis: () -> Long,
) {
    // A missing path parameter becomes "" and then fails the UUID parse, so it gets the same 400
    // as a malformed id.
    val workflowId = parseWorkflowUuid(call.parameters["workflowId"] ?: "") ?: run {
        call.respondJsonError(HttpStatusCode.BadRequest, "invalid workflow id")
        return
    }

    // Cursor pagination: `before` and `before_id` ride together. Supplying exactly one is a 400;
    // the cursor needs both the creation time and the run id of the last row shown.
    val qBefore = call.request.queryParameters["before"]
    val qBeforeId = call.request.queryParameters["before_id"]
    // This is true when exactly one of the two values is null, which rejects a half cursor.
    if ((qBefore == null) != (qBeforeId == null)) {
        call.respondJsonError(HttpStatusCode.BadRequest, "before and before_id must be supplied together")
        return
    }
    // A `limit` that is not a number is treated as out of range.
    val limit = call.request.queryParameters["limit"]?.let { it.toIntOrNull() ?: -1 } ?: DEFAULT_RUN_LIMIT
    if (limit !in 1..MAX_RUN_LIMIT) {
        call.respondJsonError(HttpStatusCode.BadRequest, "limit must be between 1 and $MAX_RUN_LIMIT")
        return
    }
    // The return inside run leaves the whole handler after the 400 is written. It does not only
    // leave the let.
    val beforeSecs = qBefore?.let { Rfc3339.parseToEpochSecs(it) ?: run {
        call.respondJsonError(HttpStatusCode.BadRequest, "invalid before timestamp")
        return
    } }
    val beforeRunId = qBeforeId?.let { parseWorkflowUuid(it) ?: run {
        call.respondJsonError(HttpStatusCode.BadRequest, "invalid before_id")
        return
    } }

    // Auth: NIP-98 read auth, then the workflow's supergroup access check.
    val path = "/workflows/$workflowId/runs"
    // Auth runs only after all query parameters have been validated, so a malformed request gets a
    // 400 without needing a signature.
    val caller = authorizeRead(call, options, path, wallclockMillis) ?: return
    // A private or hidden workflow is not shown to a non-member.
    if (!checkWorkflowAccess(call, options, caller, workflowId)) return

    // One read txn: limit+1 rows so the extra one tells whether another page exists.
    val slice = options.store.read { txn ->
        WorkflowStore.listRuns(txn, options.dbs, workflowId, limit + 1, beforeSecs, beforeRunId)
    }
    // listRuns was asked for limit + 1 rows, so a slice longer than limit proves another page
    // exists. Example: limit 20 and 21 rows back gives a page of 20 with more = true; 20 or fewer
    // rows means this is the last page.
    val more = slice.size > limit
    val page = if (more) slice.subList(0, limit) else slice

    // Built OUTSIDE the txn — pure JSON rendering touches no shared state.
    val response = buildJsonObject {
        put("runs", buildJsonArray {
            page.forEach { (runId, rec) -> add(runJson(runId, rec)) }
        })
        val last = page.lastOrNull()
        // The next cursor is the creation time and run id of the last row shown. Both are needed
        // because runs can share a creation second, and the id breaks the tie.
        if (more && last != null) {
            putJsonObject("next") {
                // createdAt is rendered as RFC 3339 here so that the client can send it back as
                // `before`, which is parsed with Rfc3339.parseToEpochSecs.
                put("before", Rfc3339.format(last.second.createdAt))
                put("before_id", last.first)
            }
        } else {
            put("next", JsonNull)
        }
    }
    call.respondText(response.toString(), ContentType.Application.Json)
}

/**
 * `GET /workflows/{workflow_id}/runs/{run_id}/approvals` — every approval row for the run, with the
 * computed `"expired"` status. The `approval_ref` is the row's token-hash hex key.
 */
private suspend fun handleApprovals(
    call: ApplicationCall,
    options: WorkflowApiOptions,
    wallclockMillis: () -> Long,
) {
    val workflowId = parseWorkflowUuid(call.parameters["workflowId"] ?: "") ?: run {
        call.respondJsonError(HttpStatusCode.BadRequest, "invalid workflow id")
        return
    }
    val runId = parseWorkflowUuid(call.parameters["runId"] ?: "") ?: run {
        call.respondJsonError(HttpStatusCode.BadRequest, "invalid run id")
        return
    }

    // Auth: NIP-98 read auth, then the workflow's supergroup access check.
    val path = "/workflows/$workflowId/runs/$runId/approvals"
    val caller = authorizeRead(call, options, path, wallclockMillis) ?: return
    if (!checkWorkflowAccess(call, options, caller, workflowId)) return

    // Compare the path `:workflow_id` to the stored run's workflow. A run under a different /
    // unknown workflow is a 404.
    val existing = options.store.read { txn -> WorkflowStore.readRun(txn, options.dbs, runId) }
    // A valid run id that belongs to another workflow gets the same 404 as an unknown run. Without
    // this, access checked against one workflow could expose the approvals of another.
    if (existing == null || existing.workflowId != workflowId) {
        call.respondJsonError(HttpStatusCode.NotFound, "workflow run not found")
        return
    }

    val approvals = options.store.read { txn -> WorkflowStore.listApprovals(txn, options.dbs, runId) }
    // This is truncated to whole seconds to match expiresAt, which is compared in seconds.
    val nowSecs = wallclockMillis() / 1000
    val response = buildJsonObject {
        put("approvals", buildJsonArray {
            approvals.forEach { (tokenHashHex, rec) -> add(approvalJson(tokenHashHex, rec, nowSecs)) }
        })
    }
    call.respondText(response.toString(), ContentType.Application.Json)
}

/**
 * Read auth: runs the relay's NIP-98 gate (`HttpUserAuth.authorize`), then the membership-then-403
 * check when [WorkflowApiOptions.isRelayMember] is wired.
 *
 * The body hash is the hex SHA-256 of an empty body, as for any body-less GET.
 * @return the caller's pubkey, or `null` after a rejection response was written
 */
private suspend fun authorizeRead(
    call: ApplicationCall,
    options: WorkflowApiOptions,
    canonicalPath: String,
    wallclockMillis: () -> Long,
): PubKey? {
    // The checked URI is the canonical path plus the request's query string, if any.
    val requestUri = call.request.uri.substringAfter('?', "").let {
        // The URI checked by NIP-98 is built from the canonical path rebuilt from the parsed ids,
        // not from the raw request path. The query string is kept, so `?limit=5` is part of what
        // the caller signed.
        canonicalPath + (if (it.isEmpty()) "" else "?$it")
    }
    val outcome = options.auth.authorize(
        call.request.headers["Authorization"],
        call.request.headers["X-Pubkey"],
        "GET",
        call.request.headers["Host"],
        requestUri,
        sha256(ByteArray(0)).toHex(),
        wallclockMillis(),
    )
    // The when covers both outcomes. A Fail has already been mapped to its own status and error,
    // so it is relayed unchanged.
    val caller = when (outcome) {
        is HttpUserAuth.Outcome.Ok -> outcome.pubkey
        is HttpUserAuth.Outcome.Fail -> {
            call.respondJsonError(outcome.status, outcome.error)
            return null
        }
    }

    // Relay-membership check after event auth; membership failures are 403 — not remapped to 401.
    options.isRelayMember?.let { memberCheck ->
        if (!memberCheck(caller)) {
            // A membership failure returns its own error shape and a 403, which keeps it apart
            // from a 401 for a bad signature.
            call.respondText(
                buildJsonObject {
                    put("error", "relay_membership_required")
                    put("message", "You must be a relay member to access this relay")
                }.toString(),
                ContentType.Application.Json,
                HttpStatusCode.Forbidden,
            )
            return null
        }
    }
    return caller
}

/**
 * The supergroup access gate for a **read** of workflow [workflowId]. The registered def must be
 * **found** (else 404), and the [caller] must be a member of its supergroup unless that supergroup is
 * neither private nor hidden (else 403).
 *
 * @return true when the caller may read; false after a rejection response was written
 */
private suspend fun checkWorkflowAccess(
    call: ApplicationCall,
    options: WorkflowApiOptions,
    caller: PubKey,
    workflowId: String,
): Boolean {
    // A missing definition is a 404 before any membership check, so an unknown workflow id never
    // reaches the group directory.
    val def = options.store.read { txn -> WorkflowStore.readDefMeta(txn, options.dbs, workflowId) }
    if (def == null) {
        call.respondJsonError(HttpStatusCode.NotFound, "workflow not found")
        return false
    }
    val state = options.directory.group(def.groupId)
    // Members always pass. Non-members pass only when the supergroup is neither private nor
    // hidden.
    val allowed = state.isMember(caller) || !(state.private || state.hidden)
    return if (allowed) {
        true
    } else {
        call.respondJsonError(HttpStatusCode.Forbidden, "workflow is not accessible")
        false
    }
}

/**
 * One run view. A stored trace that is malformed or not an array renders as an empty
 * `execution_trace` rather than failing the whole response.
 */
private fun runJson(runId: String, rec: WorkflowRunRecord): JsonObject =
    buildJsonObject {
        put("id", runId)
        put("workflow_id", rec.workflowId)
        put("status", WorkflowRunStatus.name(rec.status))
        put("current_step", rec.currentStep)
        val trace = try {
            // A trace that parses but is not an array (for example an object) also becomes an
            // empty array. This keeps execution_trace an array for every run.
            traceParser.parseToJsonElement(rec.traceJson) as? JsonArray ?: JsonArray(emptyList())
        } catch (e: Exception) {
            JsonArray(emptyList())
        }
        put("execution_trace", trace)
        // A zero timestamp means "not set" and renders as null.
        if (rec.startedAt != 0L) {
            put("started_at", rec.startedAt)
        } else {
            put("started_at", JsonNull)
        }
        if (rec.completedAt != 0L) {
            put("completed_at", rec.completedAt)
        } else {
            put("completed_at", JsonNull)
        }
        if (rec.errorCode != null) {
            put("error_code", rec.errorCode)
        } else {
            put("error_code", JsonNull)
        }
        if (rec.error != null) {
            put("error_message", rec.error)
        } else {
            put("error_message", JsonNull)
        }
        put("created_at", rec.createdAt)
    }

/**
 * One approval view. `approval_ref` is [tokenHashHex] as stored. The computed `"expired"` status
 * substitutes when a pending (status 0) row's deadline has passed [nowSecs]; the stored row is
 * never rewritten.
 */
private fun approvalJson(
    tokenHashHex: String,
    rec: WorkflowApprovalRecord,
    nowSecs: Long,
): JsonObject =
    buildJsonObject {
        put("approval_ref", tokenHashHex)
        put("workflow_id", rec.workflowId)
        put("run_id", rec.runId)
        put("step_id", rec.stepId)
        put("step_index", rec.stepIndex)
        put("approver_spec", rec.approverSpec)
        // Only a pending row (status 0) can show as expired, and only once now is strictly past
        // expiresAt. At nowSecs == expiresAt the row still shows as pending. Rows that were
        // decided keep their stored status.
        val display = if (rec.status == 0 && nowSecs > rec.expiresAt) {
            "expired"
        } else {
            WorkflowApprovalStatus.name(rec.status)
        }
        put("status", display)
        val approverPubkey = rec.approverPubkey
        if (approverPubkey != null) {
            put("approver_pubkey", approverPubkey.hex)
        } else {
            put("approver_pubkey", JsonNull)
        }
        if (rec.note != null) {
            put("note", rec.note)
        } else {
            put("note", JsonNull)
        }
        // expires_at is formatted as RFC 3339, while created_at stays as raw epoch seconds.
        put("expires_at", Rfc3339.format(rec.expiresAt))
        put("created_at", rec.createdAt)
    }
