/*
 * States a transaction can be in; only Ready passes checkReady.
 */
package lmdb

enum class TxnState {
    Ready,
    Done,
    Reset,
    Released
}
