/*
 * Contract for logging under a tag, an optional level, and any number of message parts.
 */
package com.melvovio.app.modules.logging.core.callback

interface Logger {
    fun log(tag: String, level: Int?, vararg message: Any)
}
