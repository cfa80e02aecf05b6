package tools.relay.newlay.store.lmdb

import lmdb.Dbi

// ---------------------------------------------------------------------------
// StoreDb — a named database plus its dupSort flag.
// ---------------------------------------------------------------------------

public class StoreDb internal constructor(
    public val name: String,
    public val dupSort: Boolean,
    internal val dbi: Dbi,
)
