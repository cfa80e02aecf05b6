package tools.relay.newlay.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.RejectPrefix

/**
 * Validate client-owned Huddle lifecycle markers (kind-48100 start, kind-48103 end) before group rules
 * receive them.
 *
 * Scope:
 *  - Both must name a UUID `ephemeral_channel_id` in their JSON content; that backing channel must
 *    exist and be managed.
 *  - Start is allowed only when the backing stream is private, not archived, created by the signer,
 *    and carries the expected Huddle TTL.
 *  - End is allowed for the backing stream's creator or for the relay identity, and only when it names
 *    its parent channel via `h` and a matching creator-signed start exists in that channel.
 *
 * Malformed or incomplete metadata is reported as a [RejectPrefix.Invalid] rejection.
 */
class HuddleLifecycleGuard(
    private val directory: GroupDirectory,
    private val links: HuddleLinks,
    private val identityPubkey: PubKey,
    private val ttlOverride: () -> Int?,
) : CommandHandler {

    // 48100 = Huddle start, 48103 = Huddle end.
    override fun routes(event: Event): Boolean =
        event.kind == 48100 || event.kind == 48103

    override suspend fun handle(event: Event, ctx: ConnectionContext): CommandOutcome {
        val ephemeralBackingChannelId = when (val backing = huddleBackingChannelId(event)) {
            is BackingId.Bad -> {
                return CommandOutcome.Rejected(backing.message)
            }
            is BackingId.Ok -> backing.canonical
        }

        val backingChannel = directory.group(ephemeralBackingChannelId)
        val ephemeral = backingChannel.ext.takeIf { backingChannel.managed }
            ?: return CommandOutcome.Rejected(RejectPrefix.Invalid.format("Huddle backing channel not found"))

        if (event.kind == 48100) {
            val expectedTtl = ttlOverride() ?: DEFAULT_HUDDLE_TTL_SECS
            val allowed = ephemeral.createdBy == event.pubkey &&
                ephemeral.channelType == "stream" &&
                backingChannel.`private` &&
                ephemeral.ttlSeconds != null &&
                ephemeral.ttlSeconds == expectedTtl &&
                !ephemeral.archived
            if (!allowed) {
                return CommandOutcome.Rejected(
                    RejectPrefix.Invalid.format("Huddle start must reference the signer's active private ephemeral stream"),
                )
            }
        } else {
            if (event.pubkey != ephemeral.createdBy && event.pubkey != identityPubkey) {
                return CommandOutcome.Rejected(RejectPrefix.Invalid.format("only the Huddle creator or relay may end it"))
            }
            // A signed end must reference a start that exists for the same creator and backing stream
            // in its parent channel.
            val parentChannelId = event.firstTagValue("h")
                ?: return CommandOutcome.Rejected(
                    RejectPrefix.Invalid.format("Huddle end must name its parent channel"),
                )
            if (!links.startLinkExists(parentChannelId, ephemeral.createdBy, ephemeralBackingChannelId)) {
                return CommandOutcome.Rejected(
                    RejectPrefix.Invalid.format("Huddle end does not match a creator-signed start in this channel"),
                )
            }
        }

        return CommandOutcome.NotMine
    }

    /** Result of resolving a Huddle event to its backing channel id. */
    private sealed class BackingId {
        class Ok(val canonical: String) : BackingId()
        class Bad(val message: String) : BackingId()
    }

    private fun huddleBackingChannelId(event: Event): BackingId {
        val content = try {
            Json.parseToJsonElement(event.content) as? JsonObject
        } catch (_: Exception) {
            return BackingId.Bad(RejectPrefix.Invalid.format("Huddle event content must be a JSON object"))
        }
        // Content-declared ephemeral backing channel id. A missing or non-string value, or one that is
        // not a UUID, rejects.
        val declared = (content?.get("ephemeral_channel_id") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
            ?: return BackingId.Bad(RejectPrefix.Invalid.format("Huddle event must name an ephemeral_channel_id"))
        val resolved = canonicalUuidOrNull(declared)
            ?: return BackingId.Bad(RejectPrefix.Invalid.format("Huddle ephemeral_channel_id must be a UUID"))
        return BackingId.Ok(resolved)
    }

    companion object {
        // Expected backing-stream TTL when [ttlOverride] yields null.
        const val DEFAULT_HUDDLE_TTL_SECS = 3600
    }
}
