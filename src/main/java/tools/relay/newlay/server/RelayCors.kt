/*
 * A Ktor plugin that adds permissive CORS headers to every call and answers OPTIONS preflight
 * requests itself with an empty 200.
 */
package tools.relay.newlay.server

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.request.httpMethod
import io.ktor.server.response.respondText

const val CORS_ALLOW_METHODS = "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS"

const val CORS_EXPOSE_HEADERS = "Date, X-Reason, WWW-Authenticate, Retry-After"

val RelayCors: ApplicationPlugin<Unit> = createApplicationPlugin("RelayCors") {
    onCall { call ->
        val h = call.response.headers
        h.append(HttpHeaders.AccessControlAllowOrigin, "*")
        // Under CORS, browser scripts can read these response headers only because they are listed
        // here.
        h.append(HttpHeaders.AccessControlExposeHeaders, CORS_EXPOSE_HEADERS)
        // Preflight requests are answered directly with an empty 200.
        if (call.request.httpMethod == HttpMethod.Options) {
            h.append(HttpHeaders.AccessControlAllowMethods, CORS_ALLOW_METHODS)
            // The wildcard is listed alongside Authorization.
            h.append(HttpHeaders.AccessControlAllowHeaders, "Authorization, *")
            // Browsers may cache this preflight result for 86400 seconds, one day.
            h.append(HttpHeaders.AccessControlMaxAge, "86400")
            call.respondText("", status = HttpStatusCode.OK)
        }
    }
}
