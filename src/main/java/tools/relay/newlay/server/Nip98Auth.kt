package tools.relay.newlay.server

import io.ktor.http.HttpStatusCode
import tools.relay.newlay.core.PubKey

/** Outcome of NIP-98 admin authentication. HTTP 401/403 are deliberately separate: 401 means the
 * actor did not prove identity; 403 means identity is known but lacks `canAdmin`. */
sealed class Nip98Auth {
    /**
     * Only produced after header decoding, NIP-98 validation, signature check and the canAdmin
     * test all pass.
     */
    data class Ok(val pubkey: PubKey) : Nip98Auth()
    /**
     * status is 401 for identity failures and 403 for a known pubkey without admin rights.
     */
    data class Fail(val status: HttpStatusCode, val message: String) : Nip98Auth()
}
