package tools.relay.newlay.store.group

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.IndexMaintainer
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Folds NIP-29 state/moderation events into the group's materialized [GroupDatabases] and calls
 * the matching [GroupStore] op. Every other event carrying an `["h"]` tag refreshes the room's ttl
 * deadline via [refreshTtlDeadline]. [onRemove] is a no-op.
 *
 * [nowSecs] is the clock used for computed times (ttl deadlines, archive timestamps).
 *
 * [ttlOverride], when non-null, replaces the value of an announced `["ttl"]` tag at group
 * creation. When null, the announced tag is used as-is.
 */
class GroupMaintainer(
  private val group: GroupDatabases,
  private val nowSecs: () -> Long = { 0L },
  private val ttlOverride: () -> Int? = { null },
) : IndexMaintainer {
  // Events without an "h" tag belong to no room and are ignored entirely.
  override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
    val groupId = event.firstTagValue("h") ?: return
    if (event.kind !in Nip29Kinds.STATE_MODERATION) {
      // Any other event in the room pushes its ttl deadline out.
      refreshTtlDeadline(txn, groupId)
      // Returning here keeps non-moderation kinds out of the dispatch below, so a regular message
      // can never create or edit room rows.
      return
    }

    // 9007 create, 9008 delete, 9000 put user, 9001 remove user, 9002 edit metadata.
    when (event.kind) {
      9007 -> createGroup(txn, groupId, event)
      // Delete does not refresh the deadline, since the room's rows are being removed.
      9008 -> GroupStore.removeGroup(txn, group, groupId)
      9000 -> {
        // The deadline refresh runs after the edit, so it sees the ext row as just written.
        putUsers(txn, groupId, event)
        refreshTtlDeadline(txn, groupId)
      }
      9001 -> {
        removeUsers(txn, groupId, event)
        refreshTtlDeadline(txn, groupId)
      }
      9002 -> {
        // When this edit set or cleared the ttl, the refresh that follows re-reads that value; an
        // archived room is left untouched.
        editMetadata(txn, groupId, event)
        refreshTtlDeadline(txn, groupId)
      }
    }
  }

  override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) = Unit

  /**
   * Pushes the room's deadline out to "ttl from now". No-op when the room has no ext row, no ttl
   * ([GroupExtRecord.ttlSeconds] is null), or is archived.
   */
  private fun refreshTtlDeadline(txn: WriteTxn, groupId: String) {
    val ext = GroupStore.readExt(txn, group, groupId) ?: return
    val ttl = ext.ttlSeconds ?: return
    if (ext.archived) return
    GroupStore.putExt(txn, group, groupId, ext.copy(ttlDeadlineSecs = nowSecs() + ttl))
  }

  /** Reads the tags of the create event into the initial room rows. */
  private fun createGroup(txn: WriteTxn, groupId: String, event: Event) {
    // First create wins: a duplicate create for an existing group is ignored, not a reset.
    if (GroupStore.readMeta(txn, group, groupId) != null) return
    // Starting from 0 means a create event sets exactly the bits whose tags it carries.
    val flags = flagsFromTags(0, event)
    val name = event.firstTagValue("name") ?: groupId
    val about = event.firstTagValue("about") ?: ""
    val picture = event.firstTagValue("picture") ?: ""
    GroupStore.putMeta(
      txn, group, groupId,
      GroupMetaRecord(
        flags = flags,
        name = name,
        about = about,
        picture = picture,
        createdAt = event.createdAt,
        supportedKinds = supportedKindsFromTags(event),
        supportedRoles = DEFAULT_ROLES,
      ),
    )
    // The creator is stored as the sole admin, with the create event's time as its since.
    GroupStore.putMember(txn, group, groupId, event.pubkey, roles = listOf(ROLE_ADMIN), since = event.createdAt)
    // Ttl seconds and deadline are only set when the creator announced a ttl.
    val ttlSeconds = resolveTtl(event)
    GroupStore.putExt(
      txn, group, groupId,
      GroupExtRecord(
        createdBy = event.pubkey,
        channelType = event.firstTagValue("channel_type") ?: DEFAULT_CHANNEL_TYPE,
        ttlSeconds = ttlSeconds,
        ttlDeadlineSecs = ttlSeconds?.let { nowSecs() + it },
        archivedAtSecs = null,
      ),
    )
  }

  /**
   * Parses the creator's `["ttl", <seconds>]` tag and returns [ttlOverride]'s value when non-null,
   * else the announced value. Returns null when no parseable `["ttl"]` tag is present.
   */
  private fun resolveTtl(event: Event): Int? {
    // An unparseable or missing ttl tag yields null even when an override exists, so the override
    // never adds a ttl the creator didn't ask for.
    val announced = event.firstTagValue("ttl")?.toIntOrNull() ?: return null
    return ttlOverride() ?: announced
  }

  /**
   * Merges flags, name, about, picture and supported kinds from the event into the room's
   * metadata row (creating a default one if missing), then applies ttl/archived tags via [editExt].
   */
  private fun editMetadata(txn: WriteTxn, groupId: String, event: Event) {
    // An edit for a room with no meta row builds one named after the group id, so edits before
    // create still produce a readable row.
    val current = GroupStore.readMeta(txn, group, groupId)
      ?: GroupMetaRecord(0, groupId, "", "", event.createdAt, null, DEFAULT_ROLES)
    GroupStore.putMeta(
      txn, group, groupId,
      current.copy(
        flags = flagsFromTags(current.flags, event),
        name = event.firstTagValue("name") ?: current.name,
        about = event.firstTagValue("about") ?: current.about,
        picture = event.firstTagValue("picture") ?: current.picture,
        supportedKinds = supportedKindsFromTags(event) ?: current.supportedKinds,
      ),
    )
    // Runs after the meta write, so an unparseable ttl that aborts editExt still leaves the
    // metadata changes in place.
    editExt(txn, groupId, event)
  }

  /**
   * Applies any `["ttl"]`/`["archived"]` tag to the room's ext row, creating one if missing. No
   * write when neither tag is present. An empty ttl clears ttl and deadline; an unparseable ttl
   * aborts the edit. `["archived","true"]` stamps the archive time; `["archived","false"]` clears
   * it and re-arms the deadline from the stored ttl.
   */
  private fun editExt(txn: WriteTxn, groupId: String, event: Event) {
    // Presence is checked separately from the value because a bare ["ttl"] tag means "clear ttl",
    // not "absent".
    val hasTtlTag = event.tags.any { it.firstOrNull() == "ttl" }
    val archivedValue = event.firstTagValue("archived")
    if (!hasTtlTag && archivedValue == null) return

    var ext = GroupStore.readExt(txn, group, groupId)
      ?: GroupExtRecord(createdBy = event.pubkey, channelType = DEFAULT_CHANNEL_TYPE, ttlSeconds = null, ttlDeadlineSecs = null, archivedAtSecs = null)

    if (hasTtlTag) {
      // Only the first ttl tag counts; a tag with no value becomes "" and clears the ttl.
      val raw = event.tags.first { it.firstOrNull() == "ttl" }.drop(1).firstOrNull().orEmpty()
      if (raw.isEmpty()) {
        ext = ext.copy(ttlSeconds = null, ttlDeadlineSecs = null)
      } else {
        // Returning here drops the archived tag too, so ["ttl","abc"] with ["archived","true"]
        // writes nothing.
        val parsed = raw.toIntOrNull() ?: return
        ext = ext.copy(ttlSeconds = parsed, ttlDeadlineSecs = nowSecs() + parsed)
      }
    }
    // Archive is applied after ttl, so "false" re-arms from the ttl just set; "true" stamps a time
    // but keeps the deadline, which refresh then stops moving.
    when (archivedValue) {
      "true" -> ext = ext.copy(archivedAtSecs = nowSecs())
      "false" -> ext = ext.copy(
        archivedAtSecs = null,
        ttlDeadlineSecs = ext.ttlSeconds?.let { nowSecs() + it },
      )
    }
    GroupStore.putExt(txn, group, groupId, ext)
  }

  /**
   * Tag presence ⇒ bit set / absence ⇒ bit cleared, layered onto [current] one bit at a time
   * (private = 1, closed = 2, restricted = 4, hidden = 8).
   */
  private fun flagsFromTags(current: Int, event: Event): Int {
    // Each edit restates all four bits: an edit lacking a "closed" tag clears the closed bit, e.g.
    // current 3 with only ["private"] becomes 1.
    var flags = current
    flags = setFlag(flags, 1, event.tags.any { it.firstOrNull() == "private" })
    flags = setFlag(flags, 2, event.tags.any { it.firstOrNull() == "closed" })
    flags = setFlag(flags, 4, event.tags.any { it.firstOrNull() == "restricted" })
    flags = setFlag(flags, 8, event.tags.any { it.firstOrNull() == "hidden" })
    // A ["visibility", ...] tag overrides the private bit.
    val visibility = event.firstTagValue("visibility")
    // Applied last so it wins over the "private" tag; any other visibility value leaves the bit as
    // the tags set it.
    when (visibility) {
      "private" -> flags = setFlag(flags, 1, true)
      "open" -> flags = setFlag(flags, 1, false)
    }
    return flags
  }

  private fun setFlag(flags: Int, bit: Int, on: Boolean): Int =
    if (on) flags or bit else flags and bit.inv()

  private fun supportedKindsFromTags(event: Event): List<Int>? {
    val tag = event.tags.firstOrNull { it.firstOrNull() == "supported_kinds" } ?: return null
    // A present tag with no parseable numbers yields an empty list, not null, so it replaces the
    // stored kinds rather than keeping them.
    return tag.drop(1).mapNotNull { it.toIntOrNull() }
  }

  /**
   * Applies the put-user tags: each "p" tag names a pubkey, optionally followed by roles. Without
   * inline roles the event's `["role", ...]` tags are used, then the member's existing roles.
   */
  private fun putUsers(txn: WriteTxn, groupId: String, event: Event) {
    // Role names declared by the event's `["role", "<name>"]` tags.
    val declaredRoles = event.tags.filter { it.size >= 2 && it[0] == "role" }.map { it[1] }
    for (tag in event.tags) {
      if (tag.size < 2 || tag[0] != "p") continue
      // Pubkeys that fail to parse are skipped without stopping the other tags.
      val target = PubKey.parse(tag[1]) ?: continue
      // An existing member keeps its original since time.
      val existing = GroupStore.readMember(txn, group, groupId, target)
      // Role priority: inline roles on the p tag, then the event's role tags, then the member's
      // stored roles, else none.
      val roles = tag.drop(2).ifEmpty { declaredRoles }.ifEmpty {
        existing?.roles ?: emptyList()
      }
      val since = if (existing != null) existing.since else event.createdAt
      GroupStore.putMember(txn, group, groupId, target, roles, since)
    }
  }

  /** Applies the remove-user tags: removes every "p" pubkey from the group's member table. */
  private fun removeUsers(txn: WriteTxn, groupId: String, event: Event) {
    for (tag in event.tags) {
      if (tag.size < 2 || tag[0] != "p") continue
      // Removing a pubkey that isn't a member is passed through as-is; nothing here checks
      // membership first.
      val target = PubKey.parse(tag[1]) ?: continue
      GroupStore.removeMember(txn, group, groupId, target)
    }
  }

  companion object {
    const val ROLE_ADMIN = "admin"
    /** Roles a brand-new group starts with (admin + moderator). */
    val DEFAULT_ROLES = listOf(ROLE_ADMIN, "moderator")
    /** Default channel type when the creator didn't send a `["channel_type",...]` tag. */
    const val DEFAULT_CHANNEL_TYPE = "stream"
  }
}
