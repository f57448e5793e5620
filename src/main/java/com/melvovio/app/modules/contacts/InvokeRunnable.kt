/*
 * Wraps a Kotlin lambda as a Runnable and discards its return value when run.
 */
package com.melvovio.app.modules.contacts

internal class InvokeRunnable(private val source: () -> Any) : Runnable {
    override fun run() {
        source()
    }
}
