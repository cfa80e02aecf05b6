/*
 * Opens one named store database per Buzz record kind while the object is constructed, so every
 * handle is ready once the instance exists and is shared by whoever holds it.
 */
package tools.relay.newlay.store.buzz

import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv

/** The Buzz durable DB handles, opened over a [StoreEnv]. */
public class BuzzDatabases(env: StoreEnv) {
  /**
   * Property initializers run in declaration order, so any exception from openDb leaves the
   * constructor and no instance is created.
   */
  public val feedback: StoreDb = env.openDb("feedback", dupSort = false)
  /**
   * Values here use RelayMemberCodec's 41-byte layout: role, added-by and created-at.
   */
  public val relayMember: StoreDb = env.openDb("relay_member", dupSort = false)
  public val moderationRestriction: StoreDb = env.openDb("moderation_restriction", dupSort = false)
  /**
   * This is the only table opened with dupSort, so one key can hold several sorted values, as
   * ModerationActionCodec expects.
   */
  public val moderationAction: StoreDb = env.openDb("moderation_action", dupSort = true)
  public val moderationReportStatus: StoreDb = env.openDb("moderation_report_status", dupSort = false)
  /**
   * Values here are ArchivedIdentityCodec's single 8-byte archived-at.
   */
  public val archivedIdentity: StoreDb = env.openDb("archived_identity", dupSort = false)
  public val workflowDefMeta: StoreDb = env.openDb("workflow_def_meta", dupSort = false)
  public val workflowSecret: StoreDb = env.openDb("workflow_secret", dupSort = false)
  public val workflowRun: StoreDb = env.openDb("workflow_run", dupSort = false)
  public val workflowApproval: StoreDb = env.openDb("workflow_approval", dupSort = false)
  public val workflowFire: StoreDb = env.openDb("workflow_fire", dupSort = false)
  public val workflowRunsByWf: StoreDb = env.openDb("workflow_runs_by_wf", dupSort = false)
  public val workflowApprovalsByRun: StoreDb = env.openDb("workflow_approvals_by_run", dupSort = false)
}
