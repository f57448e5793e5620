/*
 * Callback contract that receives a Bundle through its single handle method.
 */
package com.melvovio.app.utils.callbacks;

import android.os.Bundle;

public interface BundleCallback {
	abstract void handle(Bundle bundle);
}
