/*
 * Unit of work that turns one AsyncInputOperations into a result.
 */
package com.melvovio.app.utils.network;

public interface AsyncInputTask {
	
	public Object execute(AsyncInputOperations operation);
	
}
