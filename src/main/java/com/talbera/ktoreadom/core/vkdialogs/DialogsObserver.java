/*
 * Callback through which Dialogs hands its whole current dialog list to a listener after each
 * change.
 */
package com.talbera.ktoreadom.core.vkdialogs;

import java.util.List;
import java.util.Map;

public interface DialogsObserver {

    void objectModified(List<Map<String,Object>> listDialog);

}
