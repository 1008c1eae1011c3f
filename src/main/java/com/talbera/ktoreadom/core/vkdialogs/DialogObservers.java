/*
 * Holds dialog observers as a plain list and hands one dialog list to each of them in the order
 * they were added.
 */
package com.talbera.ktoreadom.core.vkdialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DialogObservers<T extends DialogsObserver> extends ArrayList<T> {

    public void notifyObjectModified(List<Map<String, Object>> listDialogs) {
            for (T interfaceDialog : this)
                interfaceDialog.objectModified(listDialogs);
    }
}
