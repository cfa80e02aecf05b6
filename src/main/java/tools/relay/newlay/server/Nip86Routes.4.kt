package tools.relay.newlay.server

import io.ktor.server.application.ApplicationCall
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.store.blob.BlobExportRow

// Handles the blob management methods of the NIP-86 API.
private suspend fun dispatchBlob(
    call: ApplicationCall,
    blossom: BlossomOptions,
    method: String,
    params: JsonArray,
): JsonObject =
    when (method) {
        "listblobs" -> {
            val o = optObjectParam(params, 0)
            val limit = o?.let { optInt(it, "limit") } ?: 100
            // Limit defaults to 100 when absent; any value outside 1..1000, including zero or
            // negative, fails the request rather than being clamped.
            require(limit in 1..1000) { "limit must be 1..1000" }
            // The cursor is a blob's sha256 hex, the same value emitted as next_cursor, so a
            // client passes the last page's value back unchanged.
            val cursor = if (o != null) optSha(o, "cursor") else null
            val owner = if (o != null) optPubkey(o, "owner") else null
            val baseUrl = blossomBaseUrl(call, blossom)
            val rows =
                withContext(blockingQueryDispatcher) {
                    if (owner == null) {
                        blossom.blobStore.listAll(cursor, limit)
                    } else {
                        blossom.blobStore.listOwnedWithOwners(owner, cursor, limit)
                    }
                }
            resultJson(
                buildJsonObject {
                    putJsonArray("blobs") { rows.forEach { add(blobJson(baseUrl, it)) } }
                    // A full page means there may be more rows after the last one.
                    if (rows.size == limit) {
                        // With limit 100, a page of exactly 100 rows yields a cursor even if no
                        // rows follow, so the client may get one extra empty page ending with
                        // null.
                        put("next_cursor", rows.last().sha256Hex)
                    } else {
                        put("next_cursor", JsonNull)
                    }
                },
            )
        }

        "getblobstats" -> {
            // Only the 20 largest owners are reported in top_owners.
            val stats = withContext(blockingQueryDispatcher) { blossom.blobStore.stats(20) }
            resultJson(
                buildJsonObject {
                    put("count", stats.count)
                    put("bytes", stats.bytes)
                    put("owners", stats.owners)
                    put("sealed_claims", stats.sealedClaims)
                    put("sealed_bytes", stats.sealedBytes)
                    put("media_claims", stats.mediaClaims)
                    put("media_bytes", stats.mediaBytes)
                    putJsonArray("top_owners") {
                        stats.topOwners.forEach {
                            add(
                                buildJsonObject {
                                    put("pubkey", it.pubkeyHex)
                                    put("count", it.count)
                                    put("bytes", it.bytes)
                                },
                            )
                        }
                    }
                },
            )
        }

        "deleteblobsbyowner" -> {
            // Deletes every blob of the owner and returns how many were removed; zero is still a
            // success, unlike deleteblob.
            val deleted = blossom.blobStore.deleteAllForOwner(pubkeyParam(params, 0))
            resultJson(
                buildJsonObject {
                    put("deleted", deleted)
                },
            )
        }

        "deleteblob" -> {
            val sha = shaParam(params, 0)
            // A missing hash returns an error instead of true, so deleting twice fails the second
            // time.
            if (blossom.blobStore.purge(sha)) trueResult() else errorJson("blob not found")
        }

        else -> errorJson("unknown method: $method")
    }

private fun blobJson(
    baseUrl: String,
    row: BlobExportRow,
) = buildJsonObject {
    put("sha256", row.sha256Hex)
    put("size", row.size)
    put("type", row.mime)
    put("uploaded", row.uploaded)
    put("url", blobUrl(baseUrl, row.sha256Hex, row.mime))
    putJsonArray("owners") {
        row.owners.forEach {
            add(
                buildJsonObject {
                    put("pubkey", it.pubkeyHex)
                    put("uploaded", it.uploaded)
                },
            )
        }
    }
}

/**
 * Requires exactly 64 characters that all decode as hex, i.e. 32 bytes.
 */
private fun isSha256Hex(hex: String) = hex.length == 64 && hex.hexToBytesStrict() != null
