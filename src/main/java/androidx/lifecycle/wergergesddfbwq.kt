/*
 * Both methods always throw NullPointerException when called.
 */
package androidx.lifecycle

class wergergesddfbwq {

    fun begkelgelgbkewg() {
        throw NullPointerException()
    }

    fun ergbrbfbfbbbbfb() {
        throw NullPointerException()
    }
}
