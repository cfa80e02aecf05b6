/*
 * Collects (rater index, rating, confidence) triples for one observee in three parallel arrays
 * that grow together; only positions below size hold entries.
 */
package tools.relay.newlay.wot

/** Growable parallel-array buffer of input ratings for one observee. */
internal class InputBuilder {
    var rater: IntArray = IntArray(4)
        private set
    var rating: DoubleArray = DoubleArray(4)
        private set
    var conf: DoubleArray = DoubleArray(4)
        private set
    var size = 0
        private set

    fun add(raterIdx: Int, ratingValue: Double, confidence: Double) {
        // When full, all three arrays double together (capacity 4 becomes 8 on the fifth add),
        // which keeps their indices aligned.
        if (size == rater.size) {
            val n = size * 2
            rater = rater.copyOf(n)
            rating = rating.copyOf(n)
            conf = conf.copyOf(n)
        }
        rater[size] = raterIdx
        rating[size] = ratingValue
        conf[size] = confidence
        size++
    }
}
