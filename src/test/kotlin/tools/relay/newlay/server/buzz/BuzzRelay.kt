package tools.relay.newlay.server.buzz

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import tools.relay.newlay.core.Event
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.server.RelayNode
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.server.TestRelay.Companion.key
import tools.relay.newlay.server.TestRelay.Companion.signed
import tools.relay.newlay.server.TestSocket

/** Owner (admin tier), member, two plain users with a writable tier, an outsider, and the relay key. */
val O = key(10)
val M = key(11)
val U = key(12)
val U2 = key(13)
val X = key(14)
val RELAY = key(99)

/**
 * A relay with `[relay] identity_key_file`, `[nip29]`, `[buzz]` (owner O, require_membership),
 * `[bridge]` and `[hooks]` on. O is admin; M, U and U2 are "allowed"; X is default tier, which may
 * read and write so that the membership gate (not the tier) confines it to non-workspace content.
 */
fun buzzRelay(buzz: String = "", nip29: String = ""): TestRelay =
    TestRelay(buzzToml(buzz, nip29), "identity_key_file = \"${KEY_FILE.path}\"")

/** The relay identity's key file (RELAY's secret). */
val KEY_FILE: File by lazy { File.createTempFile("relay", ".key").apply { writeText("63".repeat(32)); deleteOnExit() } }

/** The configuration of [buzzRelay] without its `[relay]` table. */
fun buzzToml(buzz: String = "", nip29: String = ""): String {
    return """
        default_tier = "anon"
        [tier.anon]
        rank = 0
        can_read = true
        can_write = true
        [tier.allowed]
        rank = 10
        can_read = true
        can_write = true
        [tier.admin]
        rank = 20
        can_read = true
        can_write = true
        can_admin = true
        [[assignment]]
        pubkey = "${O.pubkey.hex}"
        tier = "admin"
        ${listOf(M, U, U2).joinToString("\n") { "[[assignment]]\npubkey = \"${it.pubkey.hex}\"\ntier = \"allowed\"" }}
        [nip29]
        enabled = true
        $nip29
        [buzz]
        enabled = true
        owner = "${O.pubkey.hex}"
        require_membership = true
        reaper_interval_secs = 1
        $buzz
        [bridge]
        enabled = true
        [hooks]
        enabled = true
    """.trimIndent()
}

/** Stops [r]'s node and boots another over the same data dir on a fresh port (the caller stops it). */
fun restartNode(r: TestRelay): RelayNode {
    r.node.stop()
    val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    val text = buzzToml() + "\n[relay]\nurl = \"ws://127.0.0.1:$port\"\ndata_dir = \"${r.dataDir.path}\"\n" +
        "listen_host = \"127.0.0.1\"\nlisten_port = $port\nidentity_key_file = \"${KEY_FILE.path}\"\n"
    return (RelayNode.load(text, storeMapSizeBytes = 64L shl 20) as RelayNode.LoadResult.Ok).node.start()
}

/** A socket authenticated as [key]. */
suspend fun TestRelay.authed(key: RelayIdentity): TestSocket = connect().also { it.auth(key) }

/** Signs and publishes; returns (accepted, message). */
suspend fun TestSocket.pub(
    key: RelayIdentity,
    kind: Int,
    tags: List<List<String>> = emptyList(),
    content: String = "",
    createdAt: Long = System.currentTimeMillis() / 1000,
): Pair<Boolean, String> = pub(signed(key, kind, content, tags, createdAt))

suspend fun TestSocket.pub(event: Event): Pair<Boolean, String> {
    val ok = publish(event)
    return ok[2].jsonPrimitive.boolean to ok[3].jsonPrimitive.content
}

/** Sends REQ [filter]; returns the events before EOSE, or the CLOSED reason as the second value. */
suspend fun TestSocket.req(filter: String, sub: String = "q"): Pair<List<JsonObject>, String?> {
    send("[\"REQ\",\"$sub\",$filter]")
    val out = ArrayList<JsonObject>()
    while (true) {
        val f: JsonArray = next()
        if (f.size < 2 || (f[1] as? JsonPrimitive)?.content != sub) continue
        when (f[0].jsonPrimitive.content) {
            "EVENT" -> out += f[2].jsonObject
            // An event committed while the REQ runs can arrive both live and from storage.
            "EOSE" -> { send("[\"CLOSE\",\"$sub\"]"); return out.distinctBy { it["id"] } to null }
            "CLOSED" -> return out to f[2].jsonPrimitive.content
        }
    }
}

/** True when this socket's key reads workspace content as a relay member (the membership gate lets it). */
suspend fun TestSocket.readsAsMember(): Boolean = req("""{"kinds":[39002]}""", "m").second == null

val JsonObject.kind get() = this["kind"]!!.jsonPrimitive.int
val JsonObject.content get() = this["content"]!!.jsonPrimitive.content
val JsonObject.tags get() = this["tags"]!!.jsonArray.map { t -> t.jsonArray.map { it.jsonPrimitive.content } }
fun JsonObject.tag(name: String) = tags.firstOrNull { it.size >= 2 && it[0] == name }?.get(1)
