/*
 * A list of observers that hands one JSON object to each of them in the order they were added.
 */
package com.talbera.ktoreadom.core.longpollserver;

import java.util.ArrayList;

import org.json.JSONObject;

public class Observers<T extends LongPollObserver> extends ArrayList<T>{
	public void notifyUpdateMessage(JSONObject jsonObject) {
		for (LongPollObserver longPollObserver : this) {
			longPollObserver.updateMessage(jsonObject);
		}
	}
}
