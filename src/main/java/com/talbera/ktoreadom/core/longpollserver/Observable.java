/*
 * Lets LongPollObserver listeners be added to and removed from a source.
 */
package com.talbera.ktoreadom.core.longpollserver;

public interface Observable {
	public void registerObserver(LongPollObserver o);
	public void removeObserver(LongPollObserver o);
}
