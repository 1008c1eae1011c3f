package com.talbera.ktoreadom.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.People;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.longpollserver.LongPollObserver;
import com.talbera.ktoreadom.core.longpollserver.LongPollServer;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.utils.view.PickAttachments;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.adapter.MessageAdapter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Переписка с пользователем (USER_ID) или беседа (CHAT_ID): история по дням, отправка с
 * вложениями, статус набора и новые сообщения из long poll.
 */
public class ChatActivity extends BaseActivity {

    private static final int COUNT = 20;

    @BindView(R.id.messageListLV) ExpandableListView messageListLV;
    @BindView(R.id.messageET) EmojiconEditText messageET;
    @BindView(R.id.sendBTN) ImageButton sendBTN;
    @BindView(R.id.emojiBTN) ImageButton emojiBTN;
    @BindView(R.id.writeStatusLL) LinearLayout writeStatusLL;
    @BindView(R.id.writeStatusTV) TextView writeStatusTV;

    private String chatId;
    private int peerId, longPollPeerId;
    private MessageAdapter adapter;
    private PickAttachments pickAttachments;
    private int offset = 0, countMessages = 0;
    private boolean isLoading = false, isStartLoad = false;
    private long lastTypingSent = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LongPollServer longPollServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeUpBack();

        chatId = getIntent().getStringExtra("CHAT_ID");
        if (chatId != null) {
            peerId = 2000000000 + Integer.parseInt(chatId);
            setTitle("Беседа");
        } else {
            peerId = Integer.parseInt(getIntent().getStringExtra("USER_ID"));
            if (getIntent().getStringExtra("USER_NAME") != null)
                setTitle(getIntent().getStringExtra("USER_NAME"));
        }
        // Сообщества в long poll приходят как 1000000000 + id, в запросах - как -id
        longPollPeerId = peerId < 0 ? 1000000000 - peerId : peerId;

        pickAttachments = new PickAttachments(this, false);
        findViewById(R.id.attachBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAttachments.toggleState();
            }
        });
        sendBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        setupEmoji();
        messageET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Очистка поля после отправки - не набор текста
                if (s.length() > 0) sendTyping();
            }
        });
        messageListLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Старые сообщения подгружаются у верхнего края
                if (adapter != null && firstVisibleItem == 0 && totalItemCount > 0 && offset < countMessages)
                    loadHistory(false);
            }
        });

        loadHistory(false);
        longPollServer = LongPollServer.getInstance();
        longPollServer.registerObserver(longPollObserver);
    }

    private void setupEmoji() {
        final GridView emojiGV = (GridView) findViewById(R.id.emojiGV);
        final List<String> emojis = new ArrayList<>();
        for (Emojicon emojicon : People.DATA) emojis.add(emojicon.getEmoji());
        emojiGV.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, emojis));
        emojiGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                messageET.getText().insert(Math.max(messageET.getSelectionStart(), 0), emojis.get(position));
            }
        });
        emojiBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiGV.setVisibility(emojiGV.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    private VKParameters peerParams(Object... more) {
        VKParameters params = VKParameters.from(more);
        params.put("peer_id", peerId);
        return params;
    }

    /**
     * fresh = true: последние сообщения после уже показанных (новое из long poll),
     * иначе следующая страница истории, старее показанной.
     */
    private void loadHistory(final boolean fresh) {
        if (!fresh) {
            if (isLoading) return;
            isLoading = true;
        }
        VKRequest request = new VKRequest("messages.getHistory", peerParams("count", COUNT, "offset", fresh ? 0 : offset));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Map<String, Object> result = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    List<Map<String, Object>> items = (List<Map<String, Object>>) result.get("items");
                    Collections.reverse(items);
                    if (fresh) addNewMessages(items);
                    else addOldMessages(items, (Integer) result.get("count"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!fresh) isLoading = false;
            }

            @Override
            public void onError(VKError error) {
                L.d("error = " + error);
                if (!fresh) isLoading = false;
            }
        });
        request.start();
    }

    private void addOldMessages(List<Map<String, Object>> items, int count) {
        countMessages = count;
        offset += items.size();
        if (adapter == null) {
            adapter = new MessageAdapter(this, items, chatId != null);
            if (chatId != null)
                adapter.loadChatActiveUsers(getIntent().getStringExtra("CHAT_ACTIVE_UIDS"));
            else
                adapter.setSingleUser(getIntent().getStringExtra("USER_NAME"), getIntent().getStringExtra("USER_AVATAR"));
            adapter.setOnLoadListener(new MessageAdapter.OnLoadListener() {
                @Override
                public void onLoadContent() {
                    for (int i = 0; i < adapter.getGroupCount(); i++) messageListLV.expandGroup(i);
                    if (isStartLoad)
                        messageListLV.setSelectedChild(adapter.getSaveGroupPosition(), adapter.getSaveChildPosition(), true);
                    else
                        messageListLV.setSelection(messageListLV.getCount() - 1);
                    isStartLoad = true;
                }
            });
            messageListLV.setAdapter(adapter);
            markAsRead();
        } else if (!items.isEmpty()) {
            adapter.addInStartMessages(items);
        }
    }

    private void addNewMessages(List<Map<String, Object>> items) {
        if (adapter == null) return;
        List<Map<String, Object>> messages = adapter.getMessages();
        int lastId = messages.isEmpty() ? 0 : (Integer) messages.get(messages.size() - 1).get("id");
        List<Map<String, Object>> newMessages = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if ((Integer) item.get("id") > lastId) newMessages.add(item);
        }
        if (newMessages.isEmpty()) return;
        offset += newMessages.size();
        countMessages += newMessages.size();
        adapter.addMessages(newMessages);
        for (int i = 0; i < adapter.getGroupCount(); i++) messageListLV.expandGroup(i);
        messageListLV.setSelection(messageListLV.getCount() - 1);
        markAsRead();
    }

    private void markAsRead() {
        new VKRequest("messages.markAsRead", peerParams()).start();
    }

    private void sendTyping() {
        if (System.currentTimeMillis() - lastTypingSent < 5000) return;
        lastTypingSent = System.currentTimeMillis();
        new VKRequest("messages.setActivity", peerParams("type", "typing")).start();
    }

    private void sendMessage() {
        String text = messageET.getText().toString().trim();
        String attachments = pickAttachments.getAttachmentsToSend();
        LatLng place = pickAttachments.getAttachToMessagePlace();
        // Пустое сообщение без вложений не отправляется
        if (text.isEmpty() && attachments.isEmpty() && place == null) return;
        VKParameters params = peerParams("message", text, "attachment", attachments);
        if (place != null) {
            params.put("lat", place.latitude);
            params.put("long", place.longitude);
        }
        messageET.setText("");
        pickAttachments.clearAll();
        pickAttachments.clearAttachToMessagePlace();
        pickAttachments.setCollapsed();
        VKRequest request = new VKRequest("messages.send", params);
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                loadHistory(true);
            }

            @Override
            public void onError(VKError error) {
                L.d("error = " + error);
            }
        });
        request.start();
    }

    private final LongPollObserver longPollObserver = new LongPollObserver() {
        @Override
        public void updateMessage(JSONObject json) {
            try {
                JSONArray updates = json.getJSONArray("updates");
                for (int i = 0; i < updates.length(); i++) {
                    JSONArray update = updates.getJSONArray(i);
                    switch (update.getInt(0)) {
                        case 4:
                            if (update.getInt(3) == longPollPeerId) loadHistory(true);
                            break;
                        case 7:
                            if (update.getInt(1) == longPollPeerId && adapter != null) adapter.reaOutMessage();
                            break;
                        case 61:
                            if (update.getInt(1) == longPollPeerId) showWriteStatus();
                            break;
                        case 62:
                            if (update.getInt(2) + 2000000000 == longPollPeerId) showWriteStatus();
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private final Runnable hideWriteStatus = new Runnable() {
        @Override
        public void run() {
            writeStatusLL.setVisibility(View.GONE);
        }
    };

    private void showWriteStatus() {
        writeStatusTV.setText("печатает…");
        writeStatusLL.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideWriteStatus);
        handler.postDelayed(hideWriteStatus, 5000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pickAttachments.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        longPollServer.removeObserver(longPollObserver);
        handler.removeCallbacks(hideWriteStatus);
        super.onDestroy();
    }
}
