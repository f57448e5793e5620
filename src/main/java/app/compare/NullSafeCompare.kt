package app.compare

internal open class NullSafeCompare {
    companion object {
        // Null sorts before any non-null value; the same reference compares equal.
        @JvmStatic
        fun <T : Comparable<T>> compareNullSafe(
                first: T?,
                second: T?
        ): Int {
            return when {
                first === second -> 0
        
                // Both null already matched the identity check, so second is non-null here.
                first == null -> -1
        
                second == null -> 1
        
                else -> first.compareTo(second)
            }
        }
    }
}
