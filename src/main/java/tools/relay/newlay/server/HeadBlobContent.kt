/*
 * Describes a 200 OK response with no body that still reports the given size and content type in
 * its headers.
 */
package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent

internal class HeadBlobContent(
    private val size: Long,
    override val contentType: ContentType,
) : OutgoingContent.NoContent() {
    override val contentLength: Long
        get() = this.size

    override val status: HttpStatusCode
        get() = HttpStatusCode.OK
}
