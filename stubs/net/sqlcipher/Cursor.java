/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor. SQLCipher's native library can't load
 * on this JVM, so its cursors are Android's own cursors under SQLCipher's interface.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
