package tools.relay.newlay.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.fail
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.log.logSink
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import tools.relay.newlay.crypto.RelayIdentity

/**
 * A relay booted through [RelayNode.load] + `start()` on 127.0.0.1 with a free port and a fresh
 * temp data dir. [toml] is placed before the generated `[relay]` table (top-level keys, tiers,
 * assignments, other tables); [relayKeys] adds lines inside `[relay]`. [close] stops it.
 * Run tests that use it under `@RunWith(RobolectricTestRunner::class)`: ktor's logger loads android.os.Build.
 */
class TestRelay(toml: String = "", relayKeys: String = "") : AutoCloseable {
    /** The relay's data directory (deleted on [close]). */
    val dataDir: File = Files.createTempDirectory("newlay-relay").toFile()

    /** The listening port. */
    val port: Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    /** The relay URL (`ws://127.0.0.1:<port>`), also the NIP-42/NIP-98 URL. */
    val url = "ws://127.0.0.1:$port"

    /** The HTTP base URL (`http://127.0.0.1:<port>`). */
    val httpUrl = "http://127.0.0.1:$port"

    /** The running node. */
    val node: RelayNode

    /** A ktor client (CIO, WebSockets) for HTTP calls and sockets; closed with the relay. */
    val client = HttpClient(CIO) { install(WebSockets) }

    init {
        // android.util.Log throws on a plain JVM.
        logSink = { _, _, _, _ -> }
        val text = "$toml\n[relay]\nurl = \"$url\"\ndata_dir = \"${dataDir.path}\"\n" +
            "listen_host = \"127.0.0.1\"\nlisten_port = $port\n$relayKeys\n"
        node = when (val r = RelayNode.load(text, storeMapSizeBytes = 64L shl 20)) {
            is RelayNode.LoadResult.Ok -> r.node.start()
            is RelayNode.LoadResult.Invalid -> throw IllegalStateException("config refused: ${r.errors}")
        }
        runBlocking { node.resolvedPort() }
    }

    /** Opens a WebSocket to the relay. */
    suspend fun connect(): TestSocket = TestSocket(client.webSocketSession(url), url)

    override fun close() {
        client.close()
        node.stop()
        dataDir.deleteRecursively()
    }

    companion object {
        /** A fixed key from a small seed (1..255). */
        fun key(seed: Int): RelayIdentity = RelayIdentity.fromHex("%02x".format(seed).repeat(32))!!

        /** An event signed by [key], created now unless [createdAt] is given. */
        fun signed(
            key: RelayIdentity,
            kind: Int = 1,
            content: String = "",
            tags: List<List<String>> = emptyList(),
            createdAt: Long = System.currentTimeMillis() / 1000,
        ): Event = key.signEvent(createdAt, kind, tags, content)

        /** The event's client JSON. */
        fun json(event: Event): String = EventCodec.serializeForClient(event)

        /** A NIP-98 `Authorization` header value for [method] on [url] over [body], signed by [key]. */
        fun nip98(key: RelayIdentity, url: String, method: String, body: ByteArray? = null): String {
            val tags = listOfNotNull(listOf("u", url), listOf("method", method), body?.let { listOf("payload", sha256(it).toHex()) })
            return "Nostr " + Base64.getEncoder().encodeToString(json(signed(key, 27235, tags = tags)).toByteArray())
        }
    }
}

/** A relay WebSocket that reads frames as JSON arrays; remembers the NIP-42 challenge it sees. */
class TestSocket(private val session: WebSocketSession, private val relayUrl: String) {
    /** The last `["AUTH", challenge]` seen, or null before one arrives. */
    var challenge: String? = null
        private set

    /** Sends one raw text frame, e.g. `["REQ","s",{"kinds":[1]}]`. */
    suspend fun send(text: String) = session.send(Frame.Text(text))

    /** The next frame whose type is [type] (any type when null), skipping others; null after [timeoutMs]. */
    suspend fun poll(type: String? = null, timeoutMs: Long = 5_000): JsonArray? = withTimeoutOrNull(timeoutMs) {
        var found: JsonArray? = null
        while (found == null) {
            val frame = session.incoming.receive() as? Frame.Text ?: continue
            val msg = Json.parseToJsonElement(frame.readText()).jsonArray
            val t = msg[0].jsonPrimitive.content
            if (t == "AUTH") challenge = msg[1].jsonPrimitive.content
            if (type == null || t == type) found = msg
        }
        found
    }

    /** Like [poll] but fails the test on timeout. */
    suspend fun next(type: String? = null, timeoutMs: Long = 5_000): JsonArray =
        poll(type, timeoutMs) ?: run { fail("no ${type ?: "frame"} within $timeoutMs ms"); throw AssertionError() }

    /** Sends `["EVENT", event]` and returns its `OK` frame. */
    suspend fun publish(event: Event): JsonArray {
        send("[\"EVENT\",${TestRelay.json(event)}]")
        return next("OK")
    }

    /** Answers the relay's NIP-42 challenge as [key] and returns the `OK` frame. */
    suspend fun auth(key: RelayIdentity): JsonArray {
        val c = challenge ?: next("AUTH")[1].jsonPrimitive.content
        val ev = TestRelay.signed(key, 22242, tags = listOf(listOf("relay", relayUrl), listOf("challenge", c)))
        send("[\"AUTH\",${TestRelay.json(ev)}]")
        return next("OK")
    }

    /** True when the relay closes this socket within [timeoutMs] (frames before that are dropped). */
    suspend fun awaitClosed(timeoutMs: Long = 5_000): Boolean = withTimeoutOrNull(timeoutMs) {
        while (!session.incoming.receiveCatching().isClosed) Unit
        true
    } ?: false

    /** Closes the socket. */
    suspend fun close() = session.close()
}
