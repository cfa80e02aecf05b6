package tools.relay.newlay.store

import tools.relay.newlay.store.lmdb.ReadTxn

// A read operation: passes the read transaction to the wrapped block and returns its result.
internal class ReadBlock(
    private val block: (ReadTxn) -> Any?,
) : (ReadTxn) -> Any? {
    /**
     * Lets any (ReadTxn) -> Any? block be passed wherever a ReadBlock is expected.
     */
    override fun invoke(txn: ReadTxn): Any? = block(txn)
}
