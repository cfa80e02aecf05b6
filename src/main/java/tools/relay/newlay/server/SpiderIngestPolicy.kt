package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.group.Nip29Kinds

/**
 * Whether the spider's persistent intake must leave [event] out: group-scoped content (an `h` tag
 * with a value), NIP-29 moderation and relay-metadata kinds, and — with [buzzEnabled] on —
 * workspace content.
 */
internal fun isSpiderExcludedContent(event: Event, buzzEnabled: Boolean): Boolean {
    // Only an "h" tag that carries a value counts. A bare ["h"] tag does not exclude the event.
    if (event.tags.any { it.size >= 2 && it[0] == "h" }) return true
    // Workspace content is excluded only while buzzEnabled is on. The moderation and metadata
    // kinds are always excluded.
    return Nip29Kinds.isModeration(event.kind) || Nip29Kinds.isRelayMetadata(event.kind) ||
        (buzzEnabled && RelayMembershipGate.isWorkspaceContent(event))
}
