package tools.relay.newlay.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin

/**
 * Client IP for abuse guards: the configured real-IP header when it is set
 * and carries a value, otherwise the socket address.
 *
 * Without a configured header the socket address is used: precise but
 * shared by all clients behind one NAT.
 */
internal fun clientIp(call: ApplicationCall, realIpHeader: String?): String =
  pickClientIp(realIpHeader?.let { call.request.headers[it] }, call.request.origin.remoteAddress)

/** Last value of a proxy-appended list, falling back to the socket address. */
internal fun pickClientIp(headerValue: String?, socket: String): String =
  headerValue?.substringAfterLast(',')?.trim()?.takeIf { it.isNotBlank() } ?: socket
