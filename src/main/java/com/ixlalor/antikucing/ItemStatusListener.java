/*
 * Receives a URI and its new status from AudioCacheMap.setStatus.
 */
package com.ixlalor.antikucing;

import com.ixlalor.antikucing.CacheItem.Status;

public interface ItemStatusListener {
	void onStatusChanged(String fromUri, Status status);
}
