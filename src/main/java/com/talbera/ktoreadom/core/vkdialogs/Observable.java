/*
 * Registration contract that Dialogs implements for adding and removing observers of the dialog
 * list.
 */
package com.talbera.ktoreadom.core.vkdialogs;

public interface Observable {
	void registerObserver(DialogsObserver dialogsObserver);
	void removeObserver(DialogsObserver dialogsObserver);
}
