package tools.relay.newlay.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin

/**
 * The relay's public origin, honouring reverse-proxy headers: the scheme comes from
 * `X-Forwarded-Proto` (http/https only), the host from `X-Forwarded-Host` or `Host`, each falling
 * back to the connection's own origin.
 */
fun ApplicationCall.publicBaseUrl(): String {
    val h = request.headers
    // Any forwarded scheme other than http/https is ignored in favour of the connection's scheme.
    val scheme = pickForwarded(h["X-Forwarded-Proto"])?.lowercase()
        ?.takeIf { it == "http" || it == "https" } ?: request.origin.scheme
    // Host is taken raw; only X-Forwarded-Host is cut to its first entry, e.g. "a.example,
    // b.example" → "a.example".
    val host = pickForwarded(h["X-Forwarded-Host"]) ?: h["Host"]
        ?: "${request.origin.serverHost}:${request.origin.serverPort}"
    return "$scheme://$host"
}

// A forwarded header may carry a proxy chain ("a.example, b.example") — the client-facing value is first.
fun pickForwarded(value: String?): String? = value?.substringBefore(',')?.trim()?.takeIf { it.isNotEmpty() }
