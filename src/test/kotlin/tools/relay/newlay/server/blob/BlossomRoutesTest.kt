/*
 * Exercises the blob routes of a TestRelay over HTTP: upload authorised by a signed kind-24242
 * token, fetch by hash under any extension, HEAD, per-pubkey listing, delete, the refusal cases, a
 * membership-gated mode, and media upload with ranged reads. The auth helper puts the verb in a t
 * tag, the blob hash in an x tag and an expiration one minute ahead. The Forbidden cases show the
 * server checking the verb and the x tag against the request.
 */
package tools.relay.newlay.server.blob

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.server.TestRelay
import tools.relay.newlay.server.TestRelay.Companion.key
import tools.relay.newlay.server.TestRelay.Companion.signed

// Robolectric: ktor's logger loads android.os.Build when the Android classes are on the classpath.
@RunWith(RobolectricTestRunner::class)
class BlossomRoutesTest {
    /**
     * Seeds 1 and 2 give two fixed, distinct identities: one uploads, the other is the non-owner.
     */
    private val alice = key(1)
    private val bob = key(2)

    /** A kind-24242 `Authorization` value for [verb], naming [sha] in its x tag. */
    private fun auth(key: RelayIdentity, verb: String, sha: String?): String {
        val now = System.currentTimeMillis() / 1000
        // The x tag is dropped when sha is null, through listOfNotNull.
        val tags = listOfNotNull(listOf("t", verb), sha?.let { listOf("x", it) }, listOf("expiration", "${now + 60}"))
        return "Nostr " + Base64.getEncoder().encodeToString(TestRelay.json(signed(key, 24242, tags = tags)).toByteArray())
    }

    /**
     * PUTs raw bytes to path, adding the Authorization header only when auth is non-null; the
     * content type defaults to text/plain.
     */
    private suspend fun TestRelay.upload(bytes: ByteArray, auth: String?, path: String = "/upload", type: ContentType = ContentType.Text.Plain): HttpResponse =
        client.put(httpUrl + path) {
            auth?.let { header(HttpHeaders.Authorization, it) }
            contentType(type)
            setBody(bytes)
        }

    @Test
    fun uploadServeListAndDelete() = runBlocking {
        TestRelay("[blossom]\nmax_size_bytes = 1000").use { relay ->
            val bytes = "hello blossom".toByteArray()
            val sha = sha256(bytes).toHex()
            // The token's x tag names the hash of exactly the bytes being sent.
            val up = relay.upload(bytes, auth(alice, "upload", sha))
            assertEquals(HttpStatusCode.OK, up.status)
            val descriptor = Json.parseToJsonElement(up.bodyAsText()).jsonObject
            assertEquals(sha, descriptor["sha256"]!!.jsonPrimitive.content)
            // The descriptor's url is the hash with a .bin suffix for this text/plain upload.
            assertEquals("${relay.httpUrl}/$sha.bin", descriptor["url"]!!.jsonPrimitive.content)

            // A fetch under a different extension, .txt, returns the same bytes.
            assertArrayEquals(bytes, relay.client.get("${relay.httpUrl}/$sha.txt").bodyAsBytes())
            // HEAD with no extension at all reports the stored size.
            assertEquals("${bytes.size}", relay.client.head("${relay.httpUrl}/$sha").headers[HttpHeaders.ContentLength])
            // The listing is keyed by the uploader's pubkey and holds one entry per uploaded hash.
            val listed = Json.parseToJsonElement(relay.client.get("${relay.httpUrl}/list/${alice.pubkey.hex}").bodyAsText()).jsonArray
            assertEquals(listOf(sha), listed.map { it.jsonObject["sha256"]!!.jsonPrimitive.content })

            // Only an owner's claim can be deleted, and only with a token naming the blob.
            suspend fun delete(key: RelayIdentity, x: String) =
                relay.client.delete("${relay.httpUrl}/$sha") { header(HttpHeaders.Authorization, auth(key, "delete", x)) }.status
            // The owner's token names a hash different from the path, so the request is refused
            // with 403.
            assertEquals(HttpStatusCode.Forbidden, delete(alice, "00".repeat(32)))
            // bob holds no claim on this blob and gets 404, not 403.
            assertEquals(HttpStatusCode.NotFound, delete(bob, sha))
            assertEquals(HttpStatusCode.OK, delete(alice, sha))
            // After the owner's delete the blob is no longer served.
            assertEquals(HttpStatusCode.NotFound, relay.client.get("${relay.httpUrl}/$sha").status)
        }
    }

    @Test
    fun uploadsWithoutAuthOverTheCapOrForOtherBytesAreRefused() = runBlocking {
        TestRelay("[blossom]\nmax_size_bytes = 1000").use { relay ->
            val big = ByteArray(1001)
            val bytes = "abc".toByteArray()
            // In order: no auth gives 401; a token for the "get" verb gives 403; an upload token
            // naming other bytes gives 403; a correct token for oversized bytes gives 413.
            assertEquals(HttpStatusCode.Unauthorized, relay.upload(bytes, null).status)
            assertEquals(HttpStatusCode.Forbidden, relay.upload(bytes, auth(alice, "get", sha256(bytes).toHex())).status)
            assertEquals(HttpStatusCode.Forbidden, relay.upload(bytes, auth(alice, "upload", sha256(big).toHex())).status)
            assertEquals(HttpStatusCode.PayloadTooLarge, relay.upload(big, auth(alice, "upload", sha256(big).toHex())).status)
            // None of the refused uploads is listed under alice.
            assertEquals("[]", relay.client.get("${relay.httpUrl}/list/${alice.pubkey.hex}").bodyAsText())
        }
    }

    @Test
    fun cordnLetsANonMemberStoreOnlySealedBlobs() = runBlocking {
        // upload_requires_membership together with cordn_mode: alice is a member, bob is not.
        val toml = """
            default_tier = "anon"
            [tier.anon]
            rank = 0
            [tier.member]
            rank = 10
            [[assignment]]
            pubkey = "${alice.pubkey.hex}"
            tier = "member"
            [blossom]
            upload_requires_membership = true
            cordn_mode = true
        """.trimIndent()
        TestRelay(toml).use { relay ->
            val plain = "not sealed".toByteArray()
            assertEquals(HttpStatusCode.OK, relay.upload(plain, auth(alice, "upload", sha256(plain).toHex())).status)
            // bob, a non-member, cannot store bytes that are not in the sealed format, and gets
            // 415.
            assertEquals(HttpStatusCode.UnsupportedMediaType, relay.upload(plain, auth(bob, "upload", sha256(plain).toHex())).status)
            // The shortest NIP-44 v2 payload: version 2, then 98 opaque bytes, in base64.
            val sealed = Base64.getEncoder().encode(byteArrayOf(2) + Random.nextBytes(98))
            // The same non-member's upload passes once the body has this form.
            assertEquals(HttpStatusCode.OK, relay.upload(sealed, auth(bob, "upload", sha256(sealed).toHex())).status)
        }
    }

    @Test
    fun mediaUploadAndRangedRead() = runBlocking {
        TestRelay("[media]\nenabled = true").use { relay ->
            val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(60) { it.toByte() }
            val sha = sha256(png).toHex()
            val up = relay.client.put(relay.httpUrl + "/media/upload") {
                header(HttpHeaders.Authorization, auth(alice, "upload", sha))
                // The hash also travels in an X-SHA-256 header, next to the token's x tag.
                header("X-SHA-256", sha)
                contentType(ContentType.Image.PNG)
                setBody(png)
            }
            val url = Json.parseToJsonElement(up.bodyAsText()).jsonObject["url"]!!.jsonPrimitive.content
            // The media url ends in .png for this image/png upload.
            assertEquals("${relay.httpUrl}/media/$sha.png", url)
            val ranged = relay.client.get(url) { header(HttpHeaders.Range, "bytes=0-9") }
            assertEquals(HttpStatusCode.PartialContent, ranged.status)
            // Range 0-9 is inclusive: 10 bytes, out of a total of 64.
            assertEquals("bytes 0-9/${png.size}", ranged.headers[HttpHeaders.ContentRange])
            assertArrayEquals(png.copyOf(10), ranged.bodyAsBytes())

            val text = "plain text".toByteArray()
            val refused = relay.client.put(relay.httpUrl + "/media/upload") {
                header(HttpHeaders.Authorization, auth(alice, "upload", sha256(text).toHex()))
                header("X-SHA-256", sha256(text).toHex())
                // Sent with no content type, this text body is refused with 415.
                setBody(text)
            }
            assertEquals(HttpStatusCode.UnsupportedMediaType, refused.status)
        }
    }
}
