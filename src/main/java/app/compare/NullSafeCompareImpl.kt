/*
 * Extends NullSafeCompareBase, still open, with nothing added or overridden.
 */
package app.compare

internal open class NullSafeCompareImpl : NullSafeCompareBase()
