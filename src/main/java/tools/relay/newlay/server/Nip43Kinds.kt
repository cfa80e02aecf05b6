package tools.relay.newlay.server

/**
 * The NIP-43 membership event kinds. Author-signed client requests (28934/28936) arrive from users;
 * the other kinds are relay-authored.
 */
object Nip43Kinds {
    /** kind:28934 — join request. */
    const val JOIN = 28934

    /** kind:28935 — invite. */
    const val INVITE = 28935

    /** kind:28936 — leave request. */
    const val LEAVE = 28936

    /** kind:13534 — the membership list. */
    const val MEMBER_LIST = 13534

    /** kind:8000 — add member. */
    const val ADD_MEMBER = 8000

    /** kind:8001 — remove member. */
    const val REMOVE_MEMBER = 8001

    /** kind:33534 — role definition. */
    const val ROLE_DEF = 33534
}
