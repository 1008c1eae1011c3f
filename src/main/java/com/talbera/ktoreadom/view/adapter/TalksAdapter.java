/*
 * Feeds a RecyclerView with a list of conversations, building each row from the "message" map
 * inside a dialog map, and fills in sender names and photo_50 avatars missing from that data by
 * querying the VK API. Binding reads two shared caches, names and multiPhotos, keyed by user id
 * (positive) or by negated group id. Ids missing from them are appended to comma-terminated
 * pending strings, which the two TimerSearchBreaker tasks send as users.get and groups.getById
 * requests. Responses are parsed on a worker thread and written into the caches, then
 * notifyDataSetChanged is posted to the main thread so rows bind again with the new data. Group
 * chats without their own photo get a collage of member photos, and their member list is first
 * loaded through messages.getChat when it is unknown.
 */
package com.talbera.ktoreadom.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.DateHandler;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.utils.TimerSearchBreaker;
import com.talbera.ktoreadom.utils.image.LoaderTalkPhoto;
import com.talbera.ktoreadom.view.activity.ChatActivity;
import com.makeramen.RoundedImageView;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalksAdapter extends RecyclerView.Adapter<TalksAdapter.ViewHolder>{

    private Context ctx;
    private LayoutInflater lInflater;
    private List<Map<String,Object>> dialogs;
    /**
     * Photo URLs keyed by user id, or by the negated id for groups, so both kinds share one map
     * without clashing; filled from users.get, groups.getById and messages.getChat responses.
     */
    private Map<Integer, String> multiPhotos = Collections.synchronizedMap(new HashMap<Integer, String>());   //пишутся и в рабочем потоке
    /**
     * Display names under the same keys as multiPhotos; a key present here counts as already
     * loaded, so loadChatActiveUser queues nothing for it.
     */
    private Map<Integer, String> names = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * Pending user ids as a comma-terminated list, e.g. "12,34,"; cleared when the user task sends
     * it, so ids added later go out in the next request.
     */
    private String chatsActiveUids = "";
    /**
     * Pending group ids in the same form, stored without the minus sign that marks them in the
     * dialog data.
     */
    private String chatsActiveUidsGroup = "";
    /**
     * Stays false until the first users.get response arrives; until then the one-argument
     * loadChatActiveUser does nothing, so binding cannot start requests before the initial batch
     * from fillInfoUsers is answered.
     */
    private boolean isFirstLoadedUserInfo = false;
    /**
     * Chat ids for which messages.getChat was already started; entries are never removed, so each
     * chat is requested at most once per adapter.
     */
    private List<Integer> chatIds = new ArrayList<>();
    /**
     * Snapshot of the full dialog list taken when a search result replaces it, used by
     * returnAllDialogs.
     */
    private ArrayList<Map<String, Object>> dialogsBackup;

    public TalksAdapter(Context ctx, List<Map<String, Object>> dialogs) {
        this.dialogs = dialogs;
        this.ctx = ctx;
        if (this.ctx != null) {
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }
        // initLoaderUsers must run before fillInfoUsers, because fillInfoUsers hands the collected
        // ids straight to the two loaders it creates.
        initLoaderUsers();
        fillInfoUsers();
    }

    /**
     * Walks every dialog and queues each id whose name is not cached yet, without sending
     * (isRunSearch false), then sends both batches at once with runNow. A group chat contributes
     * all its chat_active ids, a private dialog its single user_id, and a negative id goes to the
     * group list.
     */
    private void fillInfoUsers() {
        try {
            for (Map<String, Object> map: dialogs) {                //для каждого диалога проверить, что это беседа, то есть список пользователей
                Map<String, Object> message = (Map<String, Object>) map.get("message");
                if (message.get("chat_active") != null) {             //если это не пользователи - чат

                    // chat_active holds member ids as Integer values; it comes either with the
                    // dialog data or from loadDialogInfo.
                    List<Integer> users = (List<Integer>) message.get("chat_active");
                    if (users.size() != 0) {                            //если есть пользователи
                        for (Integer userId: users) {
                            loadChatActiveUser(userId + "", false);   //загрузить инфо о них (или пользователи, или группы)
                        }
                    }
                } else if (message.get("user_id") != null) {                                                //или это уже пользователи
                    loadChatActiveUser(message.get("user_id").toString(), false);                          //загрузить инфо об одном
                }
            }
        } catch (Exception ignored) { }
        tsbLoadUsers.runNow(chatsActiveUids);                                                       //сразу запускаем загрузку пользователей (и тех, что собраны до сбоя)

        tsbLoadGroups.runNow(chatsActiveUidsGroup);                                                       //и групп
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to parent, since RecyclerView attaches it
        // itself.
        View view = LayoutInflater.from(ctx).inflate(R.layout.item_talk, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each item is a dialog map: the message map under "message" drives most fields, while the
        // unread count is read from the dialog map itself.
        final Map<String, Object> map = getItem(position);
        final Map<String, Object> message = (Map<String, Object>) map.get("message");
        // A dialog without a message leaves the holder as it was, with no new content or click
        // listener.
        if (message == null) {
            return;
        }                                       //если это сообщение в чате не показываем в списке сообщений
        // initTitle and initBody read the names cache, so rows whose data is not cached show
        // fallbacks until a loader's notifyDataSetChanged binds them again.
        this.initDate(holder, message);
        this.initTitle(holder, message);
        this.initBody(holder, message);
        this.initAvatar(holder, message);
        this.initStateMessage(holder, message);
        this.initUnread(holder, map);
        holder.rootRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, ChatActivity.class);
                // The item is read again at click time, so the tap opens whatever dialog sits at
                // this position at that moment.
                Map<String, Object> message = (Map<String, Object>) getItem(position).get("message");
                if (message.get("chat_id") != null) {                                                  //если это беседа
                    intent.putExtra("CHAT_ID", message.get("chat_id").toString());
                    // A group chat passes its id and the member ids as a comma-terminated string
                    // built by getChatActiveUids.
                    intent.putExtra("CHAT_ACTIVE_UIDS", getChatActiveUids(position));
                } else {
                    intent.putExtra("USER_ID", message.get("user_id").toString());
                    // Name and avatar come from the caches and are null if the response for this
                    // id has not arrived yet.
                    intent.putExtra("USER_NAME", getUserName(position));
                    intent.putExtra("USER_AVATAR", getUserAvatar(position));
                }
                ((Activity) ctx).startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows whichever list is current: the original dialogs, a search result or
        // the restored backup.
        return dialogs.size();
    }

    /**
     * Shows a read-state icon only for outgoing messages: out equal to 1 with read_state 0 gets a
     * single check, any other read_state a double check, and incoming messages or a missing field
     * hide the icon. Both fields must be Integer values, as they are cast to int.
     */
    private void initStateMessage(ViewHolder holder, Map<String, Object> message) {
        ImageView stateMessageIV = holder.stateMessageIV;
        if (message.get("out") != null && message.get("read_state") != null) {                      //если исходящее сообщение, то покажем его состояние, иначе спрячем
            if (((int) message.get("out")) == 1) {
                stateMessageIV.setVisibility(View.VISIBLE);
                if (((int) message.get("read_state")) == 0) {
                    stateMessageIV.setImageResource(R.drawable.ic_done_green_24dp);
                } else {
                    stateMessageIV.setImageResource(R.drawable.ic_done_all_green_24dp);
                }
            } else {
                stateMessageIV.setVisibility(View.GONE);
            }
        } else {
            stateMessageIV.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the dialog map, not the message map, because the unread count sits beside
     * "message". Zero or absent hides the badge; otherwise the count is shown as text, e.g. 3
     * shows "3".
     */
    private void initUnread(ViewHolder holder, Map<String, Object> message) {
        TextView unReadTV = holder.unReadTV;
        if (message.get("unread") != null) {
            if (((int) message.get("unread")) == 0) {
                unReadTV.setVisibility(View.GONE);
            } else {
                unReadTV.setVisibility(View.VISIBLE);
                unReadTV.setText(message.get("unread").toString());
            }
        } else {
            unReadTV.setVisibility(View.GONE);
        }
    }

    private void initDate(ViewHolder holder, Map<String, Object> message) {
        TextView timeTV = holder.timeTV;
        // The date is Unix seconds stored as an Integer; widening to long before multiplying by
        // 1000 avoids int overflow, since e.g. 1500000000 * 1000 = 1500000000000 is far above
        // 2147483647.
        final Long date = ((long) ((int) message.get("date"))) * 1000;
        // Comparing the formatted date strings of the message and of now decides the day: a
        // message from today shows only its time, an older one only its date.
        final String finalDate = DateHandler.getOnlyDate(new Date(date)).equals(DateHandler.getOnlyDate(new Date())) ?
                DateHandler.getOnlyTime(new Date(date)) : DateHandler.getOnlyDate(new Date(date));  //только время, если сегодня
        timeTV.setText(finalDate);
    }

    private void initTitle(ViewHolder holder, Map<String, Object> message) {         //инициализируем заголовок
        TextView titleTV = holder.titleTV;
        // title must be present, as toString is called on it directly.
        String title = message.get("title").toString();
        // Group chats, and a null names map, keep the API title; only a private dialog whose
        // partner name is cached replaces it and returns.
        if (names == null || message.get("chat_active") != null) {  //если беседа, имя собеседника не подставляем
        } else if (message.get("user_id") != null && names.get(message.get("user_id")) != null) {
            titleTV.setText(names.get(message.get("user_id")));
            return;
        }
        if (title.isEmpty()) {
            titleTV.setText(R.string.talks_untitled);
        } else {
            titleTV.setText(title);
        }
    }

    private void initBody(ViewHolder holder, Map<String, Object> message) {
        TextView bodyTV = holder.bodyTV;
        // body must be present even when it is empty, as toString is called on it directly.
        String body = message.get("body").toString();
        // A write_message marker wins over everything else and returns early, so no body, block
        // label or sender prefix is shown while someone is typing; in a chat its value is the
        // typing member's id, looked up in names.
        if (message.get("write_message") != null) {
            if (message.get("chat_id") == null) {
                bodyTV.setText("Печатает...");
            } else {
                String writeName = names.get(message.get("write_message"));
                bodyTV.setText(writeName + " печатает...");
            }
            return;
        }
        if (body.isEmpty()) {                                    //если тело не написано, ищем прикрепленные файлы и показываем либо их, либо о том что сообщение пустое
            bodyTV.setText(R.string.talks_messages_empty);
            // Each check below looks only at the first attachment, and a later match overwrites an
            // earlier one; a type not listed keeps the empty-message text, and forwarded messages,
            // checked last, override any attachment label.
            if (message.get("attachments") != null && ((List<Map<String, Object>>)
                    message.get("attachments")).get(0)
                    .get("type").equals("sticker")) {
                bodyTV.setText(R.string.talks_adapter_sticker);         //стикер, да
            }
            if (message.get("attachments") != null && ((List<Map<String, Object>>)
                    message.get("attachments")).get(0)
                    .get("type").equals("audio")) {
                bodyTV.setText(R.string.talks_adapter_audio);         //аудио, да
            }
            if (message.get("attachments") != null && ((List<Map<String, Object>>)
                    message.get("attachments")).get(0)
                    .get("type").equals("photo")) {
                bodyTV.setText(R.string.talks_adapter_photo);         //фото, да
            }
            if (message.get("attachments") != null && ((List<Map<String, Object>>)
                    message.get("attachments")).get(0)
                    .get("type").equals("video")) {
                bodyTV.setText(R.string.talks_adapter_video);         //видео, да
            }
            if (message.get("attachments") != null && ((List<Map<String, Object>>)
                    message.get("attachments")).get(0)
                    .get("type").equals("doc")) {
                bodyTV.setText(R.string.talks_adapter_doc);         //документ, да
            }
            if (message.get("attachments") != null && ((List<Map<String, Object>>)
                    message.get("attachments")).get(0)
                    .get("type").equals("wall")) {
                bodyTV.setText(R.string.talks_adapter_wall);         //пост в стене, да
            }
            if (message.get("attachments") != null && ((List<Map<String, Object>>)
                    message.get("attachments")).get(0)
                    .get("type").equals("gift")) {
                bodyTV.setText(R.string.talks_adapter_gift);         //подарок
            }
            if (message.get("attachments") != null && ((List<Map<String, Object>>)
                    message.get("attachments")).get(0)
                    .get("type").equals("link")) {
                bodyTV.setText(R.string.talks_adapter_link);         //ссылка
            }
            if (message.get("fwd_messages") != null) {
                bodyTV.setText(R.string.talks_adapter_resend);
            }
        } else {                                                                                                             //если тело есть, просто выводим его
            bodyTV.setText(body);
        }

        // The blocked label replaces any body or attachment text when the user id, as a string, is
        // in the block list from AppPreferences.
        if (message.get("user_id") != null && AppPreferences.getBlockUsers(ctx) != null
                && AppPreferences.getBlockUsers(ctx).contains(message.get("user_id") + "")) {
            bodyTV.setText("Заблокирован");
        }

        // In a group chat the first word of the sender's cached name is put before whatever text
        // was set above, e.g. cached "First Last" with body "hi" gives "First: hi"; nothing is
        // added until the name is cached.
        if (message.get("chat_id") != null && names.get(message.get("user_id")) != null) {
            bodyTV.setText(names.get(message.get("user_id")).split("\\s+")[0] +
                    ": " + bodyTV.getText());
        }
    }

    private void initAvatar(ViewHolder holder, Map<String, Object> message) {
        RoundedImageView avatarIV = holder.avatarIV;
        // The placeholder is set first so a recycled holder never keeps the previous row's avatar
        // while a new one loads.
        avatarIV.setImageResource(R.drawable.ic_account_box_56dp);
        // Branches go from most to least direct: a photo on the message itself, a collage for
        // chats without one, a cached user or group photo, else the id is queued through the
        // one-argument loadChatActiveUser. The message id is passed to LoaderTalkPhoto with each
        // load.
        if (message.get("photo_50") != null) {
            LoaderTalkPhoto.with(ctx).loadImage(message.get("photo_50").toString(), avatarIV, (Integer) message.get("id"));
        } else if (message.get("photo_50") == null && message.get("chat_id") != null) {         //если это беседа
            if (multiPhotos != null) {                                                  //если есть фото беседы, то выводим их коллажем
                createPhotoCollage(holder, message);
            }
        } else if (multiPhotos != null && message.get("user_id")  != null && multiPhotos.get(message.get("user_id")) != null) {
            LoaderTalkPhoto.with(ctx).loadImage(multiPhotos.get(message.get("user_id")), avatarIV, (Integer) message.get("id"));
        } else {
            // Reached only for a dialog with neither photo_50 nor chat_id whose photo is not
            // cached, so user_id must be set here.
            loadChatActiveUser(message.get("user_id").toString());
        }
    }

    /**
     * Builds a chat avatar from all members' photos, or starts the loads that let a later bind
     * build it.
     */
    private void createPhotoCollage(ViewHolder holder, Map<String, Object> message) {
        RoundedImageView avatarIV = holder.avatarIV;
        List<Integer> photoIdsActive = (List<Integer>) message.get("chat_active");
        if (photoIdsActive == null) {                                                           //если активные пользователи беседы еще неизвестны
            // loadDialogInfo stores the member list in this same message map and refreshes the
            // adapter, so the next bind takes the path below.
            loadDialogInfo((int) message.get("chat_id"), message);             //загружаем беседу
            return;
        }
        List<String> urls = new ArrayList<>();
        Boolean isAllLoaded = true;
        for (Integer photoIdActive: photoIdsActive) {                                           //цикл по активным пользователям беседы
            if (multiPhotos.get(photoIdActive) == null) {                                       //если хотя бы у одного пользователя еще нет фото, то ждем его загрузки
                loadChatActiveUser(photoIdActive + "");
                isAllLoaded = false;
            } else {
                urls.add(multiPhotos.get(photoIdActive));                                       //все адреса, если все есть
            }
        }
        // The collage is drawn only when every member photo is cached; otherwise the missing ids
        // were queued above and the placeholder stays until a response triggers
        // notifyDataSetChanged. URLs keep the order of chat_active.
        if (isAllLoaded) {
            LoaderTalkPhoto.with(ctx).loadImages(urls, avatarIV, (Integer) message.get("id"));
        }
    }

    /**
     * Queues an id and sends the pending batch, but only after the first users.get response;
     * before that, calls from binding are dropped, as fillInfoUsers already queued every dialog's
     * ids.
     */
    public void loadChatActiveUser(String id) {
        if (isFirstLoadedUserInfo) {
            loadChatActiveUser(id, true);
        }
    }

    /**
     * Ids already in names are skipped; otherwise a positive id is appended to the user list and a
     * zero or negative one to the group list with its minus removed, e.g. "-123" adds "123,". The
     * pending string is not searched, so a waiting id can be appended twice, and a non-numeric id
     * makes parseInt throw NumberFormatException. With isRunSearch true the whole pending string
     * goes to the matching loader's run; false only queues it.
     */
    public void loadChatActiveUser(String id, Boolean isRunSearch) {                                  //загрузить фото одного из пользователей или групп
        if (!names.containsKey(Integer.parseInt(id))) {
            if (Integer.parseInt(id) > 0) {
                chatsActiveUids += id + ",";
                if (isRunSearch) {tsbLoadUsers.run(chatsActiveUids);}
            } else {
                chatsActiveUidsGroup += id.replace("-", "") + ",";
                if (isRunSearch) {tsbLoadGroups.run(chatsActiveUidsGroup);}
            }
        }
    }

    /**
     * Created in initLoaderUsers; the user loader takes positive ids, the group loader group ids.
     */
    TimerSearchBreaker tsbLoadUsers, tsbLoadGroups;

    /**
     * Sets up both loaders with the same flow: clear the pending string, send one VK request for
     * the batch, parse the response on a new thread, fill multiPhotos and names, then post
     * notifyDataSetChanged to the main thread through a Handler bound to the main Looper.
     */
    public void initLoaderUsers() {
        tsbLoadUsers = new TimerSearchBreaker(ctx, new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String userIds) {
                // Unlike the group task, an empty string is not rejected here.
                if (userIds == null) {return;}
                chatsActiveUids = "";                                                   //отправленные id убираем сразу, добавленные позже уйдут следующим запросом
                Handler handler = new Handler(Looper.getMainLooper());
                L.d("test query = " + userIds);
                final VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", userIds, "fields", "photo_50"));
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(final VKResponse response) {
                        super.onComplete(response);
                        // Set on the first successful users.get response, which turns on the lazy
                        // loads started from binding.
                        isFirstLoadedUserInfo = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                L.d("VKResponse response = " + response.responseString);
                                List<Map<String, Object>> responseObject = null;
                                try {
                                    // Each entry's id keys both caches, and the name is stored as
                                    // first and last name joined by a space.
                                    responseObject = JsonUtils.toList(response.json.getJSONArray("response"));
                                    L.d("responseObject size = " + responseObject.size());

                                    for (Map<String, Object> responseObjectItem: responseObject) {
                                        multiPhotos.put((Integer) responseObjectItem.get("id"), responseObjectItem.get("photo_50").toString());
                                        names.put((Integer) responseObjectItem.get("id"), responseObjectItem.get("first_name") + " " + responseObjectItem.get("last_name"));
                                        // One refresh is posted per entry rather than once per
                                        // batch, and each runs on the main thread because adapter
                                        // notifications must come from it.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    @Override
                    public void onError(final VKError error) {
                        try {
                            if (error.apiError != null) {
                                // Only error code 6 leads to a retry: the same request is repeated
                                // after 1000 ms, and each further failure with that code schedules
                                // another, with no limit here. Other errors drop the batch, whose
                                // ids were already cleared from the pending string.
                                if (error.apiError.errorCode == 6) {                            //если нельзя так много запросов слать обратно
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {                                     //откладываем выполнение запроса на секунду
                                            request.repeat();
                                        }
                                    }, 1000);
                                }
                            }
                        } catch (Exception e) { }
                    }
                });
                request.start();
            }
        });
        tsbLoadGroups = new TimerSearchBreaker(ctx, new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String groupIds) {
                // Empty batches are skipped, so no groups.getById is sent when no group ids were
                // queued.
                if (groupIds == null || groupIds.isEmpty()) {return;}
                chatsActiveUidsGroup = "";                                              //так же, как с пользователями
                Handler handler = new Handler(Looper.getMainLooper());
                L.d("test query = " + groupIds);
                final VKRequest request = new VKRequest("groups.getById", VKParameters.from("group_ids", groupIds));
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(final VKResponse response) {
                        super.onComplete(response);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                L.d("VKResponse response = " + response.responseString);
                                List<Map<String, Object>> responseObject = null;
                                try {
                                    responseObject = JsonUtils.toList(response.json.getJSONArray("response"));
                                    L.d("responseObject size = " + responseObject.size());
                                    for (Map<String, Object> responseObjectItem: responseObject) {                                  //для групп id с минусом, чтобы не путалось
                                        // Group ids come back positive and are negated here so the
                                        // keys match the negative ids in the dialog data, e.g.
                                        // group 123 is stored under -123; groups take their name
                                        // from "name" rather than first and last names.
                                        multiPhotos.put(-(Integer) responseObjectItem.get("id"), responseObjectItem.get("photo_50").toString());
                                        names.put(-(Integer) responseObjectItem.get("id"), responseObjectItem.get("name") + "");
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    @Override
                    public void onError(final VKError error) {
                        try {
                            L.d("error.apiError = " + error.apiError);
                        } catch (Exception ignored) { }
                        try {
                            if (error.apiError != null) {
                                // Same retry rule as for users: code 6 repeats the request after
                                // one second.
                                if (error.apiError.errorCode == 6) {                        //если нельзя так много запросов слать обратно
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {                                 //откладываем выполнение запроса на секунду
                                            request.repeat();
                                        }
                                    }, 1000);
                                }
                            }
                        } catch (Exception e) { }
                    }
                });
                request.start();
            }
        });
    }

    /**
     * Returns "" for a dialog without user_id and null if the name is not cached yet; the lookup
     * key is the user_id object as stored in the message.
     */
    public String getUserName(Integer position) {
        Map<String, Object> message = (Map<String, Object>) getItem(position).get("message");
        if (message.get("user_id") == null) {return "";}
        return names.get(message.get("user_id"));
    }

    /**
     * Same as getUserName but reads the photo URL cache.
     */
    public String getUserAvatar(Integer position) {
        Map<String, Object> message = (Map<String, Object>) getItem(position).get("message");
        if (message.get("user_id") == null) {return "";}
        return multiPhotos.get(message.get("user_id"));
    }

    /**
     * Rebuilds the member list as a comma-terminated string, e.g. [5, 7] gives "5,7,"; returns ""
     * while chat_active is unknown.
     */
    public String getChatActiveUids(Integer position) {
        Map<String, Object> message = (Map<String, Object>) getItem(position).get("message");
        if (message.get("chat_active") == null) {return "";}
        String userIds = "";
        for (Integer user: ((List<Integer>) message.get("chat_active"))) {                      //пересоздать строку с uid
            userIds += user + ",";
        }
        return userIds;
    }

    /**
     * Holds the views of one item_talk row, looked up once per created holder so binding does not
     * search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView timeTV, titleTV, bodyTV, unReadTV;
        public RoundedImageView avatarIV;
        public ImageView stateMessageIV;
        public RelativeLayout rootRL;

        public ViewHolder(View view) {
            super(view);
            timeTV = view.findViewById(R.id.timeTV);
            titleTV = view.findViewById(R.id.titleTV);
            bodyTV = view.findViewById(R.id.bodyTV);
            avatarIV = view.findViewById(R.id.avatarIV);
            unReadTV = view.findViewById(R.id.unReadTV);
            stateMessageIV = view.findViewById(R.id.stateMessageIV);
            rootRL = view.findViewById(R.id.rootRL);
        }
    }

    /**
     * Fetches a chat's members with messages.getChat, caches their photos and names, and writes
     * their ids into the given message as chat_active so createPhotoCollage can go on.
     */
    private void loadDialogInfo(final Integer chatId, final Map<String, Object> message) {                                                                    //загрузить информацию о беседе
        L.d("loadDialogInfo");
        // The chat id is recorded before sending, so a second call returns at once whatever the
        // outcome, including after an error.
        if (chatIds.contains(chatId)) {
            return;
        } else {
            chatIds.add(chatId);
        }
        VKRequest request = new VKRequest("messages.getChat", VKParameters.from("chat_ids", chatId, "fields", "photo_50"));
        request.setRequestListener(new VKRequest.VKRequestListener() {                              //обработчик задачи
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("VKResponse response = " + response.responseString);
                try {
                    // Only the first element of response is read, as a single chat id is
                    // requested.
                    JSONArray friendsListJsonArray = response.json.getJSONArray("response").getJSONObject(0).getJSONArray("users");
                    List<Integer> uIds = new ArrayList<>();
                    for (int i = 0; i < friendsListJsonArray.length(); i++) {
                        final JSONObject friend = friendsListJsonArray.getJSONObject(i);
                        // The user's own id, compared as a string, is left out of both the caches
                        // and chat_active, so the collage shows only other members.
                        if (!AppPreferences.getMyId(ctx).equals(friend.get("id") + "")) {       //если id не совпадает с id пользователя
                            L.d("loadDialogsInfo photo_50 = " + friend.getString("photo_50"));
                            L.d("loadDialogsInfo first_name = " + friend.getString("first_name"));  //загружаем информацию по собеседнику диалога
                            multiPhotos.put((Integer) friend.get("id"), friend.getString("photo_50"));
                            names.put(friend.getInt("id"), friend.getString("first_name") + " " + friend.getString("last_name"));
                            uIds.add((Integer) friend.get("id"));
                        }
                    }
                    // Writing into the shared message map changes the adapter's data directly; the
                    // refresh then rebinds the chat row.
                    message.put("chat_active", uIds);                            //запоминаем всех активных пользователей беседы
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(VKError error) {
                // Errors are only logged; the chat stays in chatIds, so its members are not
                // requested again.
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
            }
        });
        request.start();
    }

    /**
     * Replaces the list and queues lookups for any ids not yet cached before refreshing.
     */
    public void setDialogs(List<Map<String, Object>> dialogs) {
        this.dialogs = dialogs;
        this.fillInfoUsers();
        notifyDataSetChanged();
    }

    /**
     * Search results arrive as bare message maps and are wrapped as {"message": result} to match
     * the dialog shape that binding reads.
     */
    public void setSearchedDialogs(List<Map<String, Object>> dialogs, Boolean isSwitchToBack) {
        L.d("dialogs = " + dialogs);
        // With isSwitchToBack false the current list is snapshotted first; true keeps the earlier
        // snapshot, so returnAllDialogs restores the list from before the search.
        if (!isSwitchToBack) {
            dialogsBackup = new ArrayList<>(this.dialogs);
        }
        List<Map<String, Object>> dialogsCorrect = new ArrayList<>();
        for (Map<String, Object> dialog: dialogs) {
            Map<String, Object> dialogCorrect = new HashMap<>();
            dialogCorrect.put("message", dialog);
            dialogsCorrect.add(dialogCorrect);
        }
        this.dialogs = dialogsCorrect;
        this.fillInfoUsers();
        notifyDataSetChanged();
    }

    public void returnAllDialogs() {
        // Without a prior search there is no snapshot and nothing changes; the snapshot is kept,
        // so a later call restores it again.
        if (dialogsBackup == null) {return;}
        this.dialogs = dialogsBackup;
        this.fillInfoUsers();
        notifyDataSetChanged();
    }

    /**
     * Returns the dialog map, not the message, and throws for a position outside the current list.
     */
    public Map<String, Object> getItem(int i) {
        return dialogs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so it changes whenever rows move.
        return i;
    }
}
