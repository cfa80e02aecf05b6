/*
 * Feeds TOML text to ConfigLoader.parse and compares the RelayConfig it yields with hand-built
 * values, then checks values derived from it: RuntimeSettings.fromConfig, the relay's canonical
 * url and toTiers. Valid input gives ConfigResult.Ok with a warnings list. Invalid input gives
 * ConfigResult.Invalid with its errors as strings, so the last test fixes both the wording and the
 * order of the messages.
 */
package tools.relay.newlay.policy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.config.AclRule
import tools.relay.newlay.policy.config.ConfigLoader
import tools.relay.newlay.policy.config.ConfigResult
import tools.relay.newlay.policy.config.ReadPrivacy
import tools.relay.newlay.policy.config.RelayConfig
import tools.relay.newlay.policy.config.RelaySettings
import tools.relay.newlay.policy.config.TierSpec
import tools.relay.newlay.policy.config.WotTierRuleSpec

class ConfigLoaderTest {
    /**
     * 64 hex characters, a length PubKey.parse accepts here.
     */
    private val a = "a".repeat(64)
    private val b = "b".repeat(64)

    /**
     * Casts straight to Ok, so an Invalid result fails the test with a ClassCastException rather
     * than an assertion message.
     */
    private fun ok(toml: String) = ConfigLoader.parse(toml) as ConfigResult.Ok

    @Test
    fun appDefaultConfigParses() {
        // Mirrors android/ConfigBootstrap.defaultConfig("/data/newlay", 7777) followed by
        // setAdminPubkey(a) (comments dropped); that file is outside this build.
        val r = ok(
            """
            default_tier = "anon"

            [relay]
            url = "ws://127.0.0.1:7777/"
            data_dir = "/data/newlay"
            listen_host = "127.0.0.1"
            listen_port = 7777

            [tier.anon]
            rank = 0

            # >>> newlay-admin (managed) >>>
            [tier.admin]
            rank = 100
            can_admin = true

            [[assignment]]
            pubkey = "$a"
            tier = "admin"
            # <<< newlay-admin <<<
            """.trimIndent(),
        )
        // The managed-block markers are ordinary TOML comments and leave no trace in the config.
        // Equality with this value also requires every field not named here to hold its default,
        // for example LimitProfile() for anon.
        val expected = RelayConfig(
            relay = RelaySettings(listOf("ws://127.0.0.1:7777/"), dataDir = "/data/newlay", listenHost = "127.0.0.1"),
            tiers = mapOf("anon" to TierSpec(0, LimitProfile()), "admin" to TierSpec(100, LimitProfile(canAdmin = true))),
            assignments = mapOf(PubKey.parse(a)!! to "admin"),
        )
        assertEquals(expected, r.config)
        assertEquals(emptyList<String>(), r.warnings)
        // The url list holds one entry, and canonicalUrl returns it unchanged.
        assertEquals("ws://127.0.0.1:7777/", r.config.relay.canonicalUrl)
    }

    @Test
    fun fullConfigParses() {
        val r = ok(
            """
            default_tier = "anon"
            [relay]
            url = "ws://127.0.0.1:7777/"
            mode = "nip17"
            [tier.anon]
            rank = 0
            can_read = false
            [tier.gold]
            rank = 10
            max_subscriptions = 200
            [tier.gold.behavior_multiplier]
            min = 0.5
            max = 2.0
            [[assignment]]
            pubkey = "$a"
            tier = "gold"
            [[acl_rule]]
            id = "vips"
            source = { kind = 30000, author = "$b", d = "vip" }
            tier = "gold"
            [wot]
            enabled = true
            primary_observer = "$b"
            [[wot.tier_rule]]
            observer = "$b"
            influence_threshold = 0.5
            tier = "gold"
            [buzz]
            enabled = true
            [ip_gate]
            max_connections_per_ip = 2
            """.trimIndent(),
        )
        val c = r.config
        assertEquals(
            mapOf(
                "anon" to TierSpec(0, LimitProfile(canRead = false)),
                "gold" to TierSpec(10, LimitProfile(maxSubscriptions = 200, minBehaviorMultiplier = 0.5, maxBehaviorMultiplier = 2.0)),
            ),
            c.tiers,
        )
        // Assignment keys are parsed PubKeys, so the hex text must survive PubKey.parse.
        assertEquals(mapOf(PubKey.parse(a)!! to "gold"), c.assignments)
        assertEquals(listOf(AclRule("vips", 30000, PubKey.parse(b)!!, "vip", "gold")), c.aclRules)
        assertTrue(c.wot.enabled)
        assertEquals(listOf(WotTierRuleSpec(PubKey.parse(b)!!, 0.5, "gold")), c.wot.tierRules)
        assertTrue(c.buzz.enabled)
        // [buzz] tightens the base profile's filter count and subscription-id length.
        assertEquals(Defaults.profile.copy(maxFilters = 100, maxSubIdLength = 256), c.baseProfile)
        // mode = "nip17" is the only setting in this TOML that differs from the first test's relay
        // table; the runtime flags below carry the same choice.
        assertEquals(ReadPrivacy.RECIPIENT_GATED, c.relay.readPrivacy)
        assertEquals(emptyList<String>(), r.warnings)
        val rt = RuntimeSettings.fromConfig(c)
        // The [ip_gate] value reaches RuntimeSettings, not RelayConfig's own fields checked above.
        assertEquals(2, rt.ipCaps.maxConnectionsPerIp)
        assertEquals(b, rt.wot.primaryObserverHex)
        assertTrue(rt.giftwrapReadGated && !rt.giftwrapAuthorCanRead)
        // toTiers appends banned and allowed after the configured tiers, in that order.
        assertEquals(listOf("anon", "gold", "banned", "allowed"), c.toTiers().map { it.name })
    }

    @Test
    fun invalidConfigGivesErrorText() {
        val bad = ConfigLoader.parse(
            """
            [tier.anon]
            rank = -1
            [[assignment]]
            pubkey = "$a"
            tier = "nope"
            """.trimIndent(),
        ) as ConfigResult.Invalid
        assertEquals(
            listOf(
                "tier.anon: negative rank (-1) is reserved for the built-in banned tier",
                "assignment[0] (line 3): unknown tier \"nope\"",
                "relay.url is required",
            ),
            bad.errors,
        )
        // Broken TOML is one error, not an exception.
        assertEquals(1, (ConfigLoader.parse("[relay\nurl = ") as ConfigResult.Invalid).errors.size)
    }
}
