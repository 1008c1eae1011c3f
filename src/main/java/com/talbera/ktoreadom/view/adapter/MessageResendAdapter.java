/*
 * Shows forwarded messages by handing each row to an inner MessageAdapter built over the same
 * list, so they are drawn like ordinary message rows. The inner adapter gets a back-reference to
 * this wrapper. loadChatActiveUsers and setParentAdapter pass straight through to it.
 */
package com.talbera.ktoreadom.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * Пересланные сообщения для LinearListView: строки строит вложенный MessageAdapter
 * (groupPosition -1 - строка пересланного сообщения).
 */
public class MessageResendAdapter extends BaseAdapter {

    private final List<Map<String, Object>> messages;
    private final MessageAdapter messageAdapter;

    public MessageResendAdapter(Activity act, List<Map<String, Object>> messages, boolean isMultiChat) {
        this.messages = messages;
        // Both adapters share the messages list, so getCount and the rows the inner adapter draws
        // stay in step.
        messageAdapter = new MessageAdapter(act, messages, isMultiChat);
        messageAdapter.setMessageResendAdapter(this);
    }

    public void loadChatActiveUsers(String uids) {
        messageAdapter.loadChatActiveUsers(uids);
    }

    public void setParentAdapter(MessageAdapter parentAdapter) {
        messageAdapter.setParentAdapter(parentAdapter);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed on unchanged, which leaves reuse of row views to MessageAdapter.
        return messageAdapter.getChildView(-1, position, false, convertView, parent);
    }
}
