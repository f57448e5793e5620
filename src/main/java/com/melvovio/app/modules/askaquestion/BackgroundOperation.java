/*
 * Contract for one method that takes AsyncInputOperations and returns an Object.
 */
package com.melvovio.app.modules.askaquestion;

public interface BackgroundOperation {
    Object doInBackground(AsyncInputOperations inputParams);
}
