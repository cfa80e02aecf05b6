/*
 * Stored includes applied writes, Duplicate includes superseded ones; every other outcome is
 * Rejected with a reason.
 */
package tools.relay.newlay.client

/** Outcome of an [IngestBridge.ingest] call. */
public sealed class IngestResult {
    public data object Stored : IngestResult()

    public data object Duplicate : IngestResult()

    public class Rejected(public val reason: String) : IngestResult()
}
