package tools.relay.newlay.apphost

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import io.ktor.utils.io.readAvailable

import tools.relay.newlay.server.MirrorBlockedException
import tools.relay.newlay.server.MirrorFetcher
import tools.relay.newlay.workflow.Ssrf

/**
 * A [MirrorFetcher] that downloads over the network with Ktor's CIO engine.
 *
 * Beyond fetching, it enforces the mirror's SSRF guard. An innocent public URL can redirect -- or
 * a DNS rebind can point a public name at a private address by fetch time -- so the host is
 * resolved and checked against [isBlocked] (by default [Ssrf.isPrivateAddress]) here, at fetch
 * time, and is resolved a second time to catch addresses that change between checks. The fetcher
 * follows redirects manually rather than with the client's built-in following, because each hop
 * is a fresh fetch target that must be validated, and only a bounded number of hops are allowed.
 */
class KtorMirrorFetcher(
    private val isBlocked: (ByteArray) -> Boolean = Ssrf::isPrivateAddress,
    private val resolve: suspend (String) -> List<ByteArray> = ::resolveHostAddresses,
    private val maxRedirects: Int = DEFAULT_MAX_REDIRECTS,
    private val client: HttpClient = HttpClient(CIO) {
        /**
         * Redirects are followed by hand below so every hop goes through checkTarget before it is
         * requested.
         */
        followRedirects = false
        install(HttpTimeout) {
            connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS
            socketTimeoutMillis = SOCKET_TIMEOUT_MILLIS
            requestTimeoutMillis = REQUEST_TIMEOUT_MILLIS
        }
    },
) : MirrorFetcher, AutoCloseable {

    override suspend fun fetch(url: String): MirrorFetcher.Fetched? {
        var current = parse(url)
        // The starting URL is checked before any request is made.
        checkTarget(current)
        var hops = 0
        while (true) {
            val statement = client.prepareRequest {
                this.url.takeFrom(current)
                method = HttpMethod.Get
            }
            val response = statement.execute()
            val status = response.status.value
            if (status !in REDIRECT_STATUSES) {
                // Non-redirect statuses outside 2xx, including 300 and 304, yield null rather than
                // an exception.
                if (status !in 200..299) return null
                return streamed(response)
            }
            // A redirect without a Location is treated like any failed fetch.
            val location = response.headers["Location"] ?: return null
            // With the default of 5, five redirects are followed and the sixth throws.
            hops++
            if (hops > maxRedirects) {
                throw MirrorBlockedException("too many redirects (more than $maxRedirects)")
            }
            current = try {
                // A relative Location resolves against the current URL, so each hop's host may
                // differ from the original one.
                URLBuilder(current).takeFrom(location).build()
            } catch (e: Exception) {
                throw MirrorBlockedException("redirect to an invalid URL")
            }
            checkTarget(current)
        }
    }

    private fun parse(url: String): Url = try {
        Url(url)
    } catch (e: Exception) {
        throw MirrorBlockedException("invalid URL")
    }

    /**
     * Validate [url]'s host: must be http(s), must resolve entirely to non-private addresses, and
     * must not resolve to any new address when checked again.
     */
    private suspend fun checkTarget(url: Url) {
        val scheme = url.protocol.name.lowercase()
        if (scheme != "http" && scheme != "https") {
            throw MirrorBlockedException("only http(s) URLs can be mirrored")
        }
        // A bracketed IPv6 host (`[::1]`) reports with brackets but resolves without.
        val host = url.host.removePrefix("[").removeSuffix("]")
        if (host.isEmpty()) throw MirrorBlockedException("URL has no host")
        val first = resolveChecked(host)
        val second = resolveChecked(host)
        // Both lookups already passed the private-address check, so this only rejects a second
        // lookup that adds an address. Fewer addresses pass: {A, B} then {B} is accepted, {A} then
        // {C} throws.
        if (!first.containsAll(second)) {
            throw MirrorBlockedException("the host's addresses changed between checks")
        }
    }

    private suspend fun resolveChecked(host: String): Set<List<Byte>> {
        val addresses = resolve(host)
        if (addresses.isEmpty()) throw MirrorBlockedException("the host does not resolve")
        for (address in addresses) {
            if (isBlocked(address)) {
                throw MirrorBlockedException("the host resolves to a private or reserved address")
            }
        }
        // ByteArray compares by identity, so addresses become lists to let the set and containsAll
        // compare them by value.
        return addresses.map { it.toList() }.toSet()
    }

    private suspend fun streamed(response: HttpResponse): MirrorFetcher.Fetched {
        val channel = response.bodyAsChannel()
        val body = object : MirrorFetcher.Body {
            // -1 marks the end of the body only once the channel is closed for reading.
            override suspend fun read(buffer: ByteArray): Int =
                if (channel.isClosedForRead) -1 else channel.readAvailable(buffer, 0, buffer.size)

            override fun close() {
                // Cancelling drops any unread rest of the body.
                channel.cancel(null)
            }
        }
        return MirrorFetcher.Fetched(
            contentType = response.contentType()?.toString(),
            contentLength = response.contentLength(),
            body = body,
        )
    }

    override fun close() {
        client.close()
    }

    companion object {
        private val REDIRECT_STATUSES = setOf(301, 302, 303, 307, 308)
        const val DEFAULT_MAX_REDIRECTS = 5
        const val CONNECT_TIMEOUT_MILLIS = 10_000L
        const val SOCKET_TIMEOUT_MILLIS = 30_000L
        const val REQUEST_TIMEOUT_MILLIS = 300_000L
    }
}
