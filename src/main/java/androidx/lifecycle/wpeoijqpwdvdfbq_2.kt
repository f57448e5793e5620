/*
 * Holds two nullable references set to null; its method always throws NullPointerException.
 */
package androidx.lifecycle

class wpeoijqpwdvdfbq_2 {
    private var begkelgelgbkewg: skjfnskeroirteq_2.ergbrbfbfbbbbfb? = null
    private var ergbrbfbfbbbbfb: wergergesddfbwq? = null

    fun begkelgelgbkewg() {
        throw NullPointerException()
    }
}
