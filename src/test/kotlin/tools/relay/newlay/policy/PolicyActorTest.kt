/*
 * Builds a PolicyActor from parsed config with in-memory persistence and a recording propagation
 * sink, then checks that each command updates the shared AclSnapshotHolder, TierHolder and sink.
 * The test reads acl.snapshot right after each suspend call returns, so it depends on the change
 * being published before the call completes. The second test checks that on startup the actor
 * compares stored CONFIG-sourced assignments with the current config and writes removal mutations
 * before it handles the first command.
 */
package tools.relay.newlay.policy

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.logSink
import tools.relay.newlay.policy.acl.AclAssignment
import tools.relay.newlay.policy.acl.AclMutation
import tools.relay.newlay.policy.acl.AclPersistence
import tools.relay.newlay.policy.acl.AclPropagation
import tools.relay.newlay.policy.acl.AclSource
import tools.relay.newlay.policy.acl.AclState
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.policy.acl.RuleListLoader
import tools.relay.newlay.policy.acl.RuleMembers
import tools.relay.newlay.policy.config.ConfigLoader
import tools.relay.newlay.policy.config.ConfigResult

class PolicyActorTest {
    private val a = PubKey.parse("a".repeat(64))!!
    private val b = PubKey.parse("b".repeat(64))!!
    private val x = PubKey.parse("c".repeat(64))!!

    @Before
    fun quiet() {
        // Runs before each test and discards all log output; TestRelay notes that android.util.Log
        // throws on a plain JVM.
        logSink = { _, _, _, _ -> }
    }

    /**
     * Returns the given starting AclState from loadAll and records every batch passed to apply, so
     * tests can inspect what was written.
     */
    private class MemPersistence(val state: AclState = AclState()) : AclPersistence {
        val applied = mutableListOf<AclMutation>()
        override suspend fun apply(mutations: List<AclMutation>) { applied += mutations }
        override fun loadAll() = state
    }

    /**
     * Collects the pubkeys and IPs the actor reports; policyChanged is ignored.
     */
    private class Recorder : AclPropagation {
        val pubkeys = mutableListOf<PubKey>()
        val ips = mutableListOf<String>()
        override suspend fun pubkeysAffected(pubkeys: Set<PubKey>) { this.pubkeys += pubkeys }
        override suspend fun ipsBlocked(ips: Set<String>) { this.ips += ips }
        override suspend fun policyChanged() = Unit
    }

    @Test
    fun snapshotResolvesTiersAndAppliesBansRulesAndIpBlocks() = runBlocking {
        val config = (ConfigLoader.parse(
            """
            [relay]
            url = "ws://127.0.0.1:7777/"
            [tier.anon]
            rank = 0
            [tier.gold]
            rank = 10
            [[assignment]]
            pubkey = "${a.hex}"
            tier = "gold"
            [[acl_rule]]
            id = "vips"
            source = { kind = 30000, author = "${b.hex}", d = "vip" }
            tier = "gold"
            """.trimIndent(),
        ) as ConfigResult.Ok).config
        // Wired the way server/RelayNode.load builds the actor.
        val acl = AclSnapshotHolder(AclSnapshot.fromConfig(config))
        val propagation = Recorder()
        val loader = object : RuleListLoader {
            // Every rule id resolves to a list whose only member is x.
            override fun currentMembers(ruleId: String) = RuleMembers(setOf(x), 100)
        }
        // The actor and the test share this holder, so tier edits made by the actor are visible
        // here.
        val tiers = TierHolder(config.toTiers())
        val actor = PolicyActor(MemPersistence(), config, acl, propagation, loader, tiers, RuntimeSettingsHolder(RuntimeSettings.fromConfig(config)))
        try {
            assertEquals("gold", acl.snapshot.resolve(a).name)
            assertEquals("anon", acl.snapshot.resolve(b).name)
            // Only the config assignment makes a member; b, named only as the rule's author,
            // resolves to anon.
            assertEquals(setOf(a), acl.snapshot.memberPubkeys())

            // Boot-time rule application: the rule's list members get the rule's tier.
            actor.recomputeRule("vips", 100)
            assertEquals("gold", acl.snapshot.resolve(x).name)

            // A ban outranks the config assignment and reaches live connections.
            actor.banPubkey(a, "spam")
            assertEquals("banned", acl.snapshot.resolve(a).name)
            assertTrue(a in propagation.pubkeys)

            actor.blockIp(" 127.0.0.1 ")
            assertTrue(acl.snapshot.isIpBlocked("127.0.0.1"))
            assertEquals(listOf("127.0.0.1"), propagation.ips)
            // The reference binds the snapshot current at this point, which already includes the
            // block.
            val gate = IpGate(dynamicBlocked = acl.snapshot::isIpBlocked)
            assertEquals(IpGate.ConnectDecision.Blocked, gate.tryConnect("127.0.0.1", 0))

            // Runtime tier edits reach the shared tier holder.
            actor.createTier(Tier("silver", 5, LimitProfile(maxSubscriptions = 7)))
            assertEquals(7, tiers.byName["silver"]?.profile?.maxSubscriptions)
        } finally {
            // Closing in finally stops the actor even when an assertion fails.
            actor.close()
        }
    }

    @Test
    fun removedConfigAssignmentIsDeletedOnRestart() {
        val config = (ConfigLoader.parse("[relay]\nurl = \"ws://127.0.0.1:7777/\"") as ConfigResult.Ok).config
        // A stored CONFIG-sourced assignment that the current config, which has only a relay url,
        // no longer contains.
        val stored = AclState(assignments = mapOf(a to listOf(AclAssignment(AclSource.CONFIG, "gold", null))))
        val persistence = MemPersistence(stored)
        val acl = AclSnapshotHolder(AclSnapshot.fromConfig(config))
        val actor = PolicyActor(persistence, config, acl)
        try {
            // The stale stored row does not affect resolution even before the actor has handled
            // any command.
            assertEquals("anon", acl.snapshot.resolve(a).name)
            runBlocking { actor.listTiers() } // the config delta is written before the first command
            // single() fails if there are zero removals or more than one.
            val removed = persistence.applied.filterIsInstance<AclMutation.RemoveAssignment>().single()
            assertEquals(a to AclSource.CONFIG, removed.pubkey to removed.source)
        } finally {
            actor.close()
        }
    }
}
