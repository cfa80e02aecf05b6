package tools.relay.newlay.server

import io.ktor.http.ContentType
import kotlinx.serialization.json.Json

/**
 * Blob page size used when a request gives no limit.
 */
private const val DEFAULT_BLOB_PAGE = 100

/**
 * Upper limit on a requested blob page size, so a single call cannot return an unbounded list.
 */
private const val MAX_BLOB_PAGE = 1000

/**
 * Number of owners reported in blob statistics.
 */
private const val TOP_OWNERS = 20

/** NIP-86 request media type. */
const val NIP86_MEDIA_TYPE = "application/nostr+json+rpc"

/** The NIP-86 management methods that change state. */
private val NIP86_MUTATING_METHODS: Set<String> =
    setOf(
        "banpubkey", "unbanpubkey", "allowpubkey", "unallowpubkey",
        "banevent", "allowevent", "allowkind", "disallowkind",
        "blockip", "unblockip", "changerelayname", "changerelaydescription", "changerelayicon",
        "createtier", "edittier", "deletetier", "assigntier", "unassigntier",
        "assignrole", "unassignrole", "setipcaps", "setnip29invites",
        "setwotcutoff", "setwotobserver", "setloglevel",
        "setwotenabled", "setwotcompute", "setwotgatewrites", "setwotexemptkinds",
        "setspiderenabled", "setspiderconfig", "setspiderauthkey", "setrelaymode",
        "deleteblob", "deleteblobsbyowner",
    )

/** The NIP-86 methods that operate on blob storage. */
private val NIP86_BLOB_METHODS: Set<String> = setOf("listblobs", "getblobstats", "deleteblob", "deleteblobsbyowner")

/** Methods whose params carry a secret. */
private val NIP86_SECRET_METHODS: Set<String> = setOf("setspiderauthkey")

/**
 * Kept in alphabetical order, and includes read-only methods as well as the mutating ones.
 */
private val NIP86_SUPPORTED_METHODS: List<String> =
    listOf(
        "allowevent", "allowkind", "allowpubkey", "assignrole",
        "assigntier", "banevent", "banpubkey", "blockip",
        "changerelaydescription", "changerelayicon", "changerelayname", "createtier",
        "deleteblob", "deleteblobsbyowner", "deletetier", "disallowkind",
        "edittier", "getblobstats", "getipcaps", "getloglevel",
        "getnip29settings", "getrelaymode", "getrelaystatus", "getspidersettings",
        "getspiderstatus", "gettier", "getwotsettings",
        "listallowedkinds", "listallowedpubkeys",
        "listassignments", "listbannedevents", "listbannedpubkeys", "listblobs",
        "listblockedips", "listeventsneedingmoderation", "listpubkeysbytier", "listtiers", "listwotexemptkinds",
        "setipcaps", "setloglevel",
        "setnip29invites", "setrelaymode", "setspiderauthkey", "setspiderconfig", "setspiderenabled",
        "setwotcompute", "setwotcutoff", "setwotenabled", "setwotexemptkinds", "setwotgatewrites",
        "setwotobserver", "supportedmethods", "unallowpubkey", "unassignrole",
        "unassigntier", "unbanpubkey", "unblockip",
    )

/**
 * The same media type as NIP86_MEDIA_TYPE, parsed into a Ktor ContentType so it can be compared
 * with request headers.
 */
private val NIP86_CONTENT_TYPE = ContentType("application", "nostr+json+rpc")

/**
 * Responses are labelled as plain JSON, not with the NIP-86 media type.
 */
private val RPC_RESPONSE_CONTENT_TYPE = ContentType.Application.Json

/** Decodes rpc bodies leniently; unknown envelope fields are ignored. */
private val Nip86Json =
    Json {
        // Lets requests that carry extra envelope fields still decode instead of failing.
        ignoreUnknownKeys = true
        // Null-valued properties are written out as explicit JSON nulls rather than left out of
        // the encoded object.
        explicitNulls = true
    }
