/*
 * Subclasses NullSafeCompare, adding no members, state or overrides.
 */
package app.compare

internal open class NullSafeCompareBase : NullSafeCompare()
