// Stand-in for ktor's DefaultHeaders server plugin (io.ktor:ktor-server-default-headers), which the
// registry does not serve. It holds only what newlay calls: install(DefaultHeaders), which sets the
// standard `Date` and `Server` headers on every response.
package io.ktor.server.plugins.defaultheaders

import io.ktor.http.HttpHeaders
import io.ktor.http.toHttpDate
import io.ktor.server.application.Application
import io.ktor.server.application.createApplicationPlugin
import io.ktor.util.date.GMTDate

val DefaultHeaders = createApplicationPlugin("DefaultHeaders") {
    val server = "ktor/" + (Application::class.java.`package`?.implementationVersion ?: "debug")
    onCall { call ->
        call.response.headers.append(HttpHeaders.Date, GMTDate().toHttpDate())
        call.response.headers.append(HttpHeaders.Server, server)
    }
}
