/*
 * Callback through which a listener is handed one JSON update object.
 */
package com.talbera.ktoreadom.core.longpollserver;

import org.json.JSONObject;

public interface LongPollObserver {
	public void updateMessage(JSONObject jsonObject);
}
