/*
 * Feeds a chat's messages to an expandable list, with one group per calendar day and one child per
 * message, and draws bubble placement, read marks, forwarded messages and reposted wall posts.
 * sortedMessages groups the flat message list into day buckets on a background task, and the list
 * callbacks read only those buckets; addMessages and addInStartMessages either extend the buckets
 * directly or regroup. Sender and group names and avatars come from two maps filled by users.get
 * and groups.getById requests through the VK SDK. Those requests are queued as comma-terminated id
 * strings while rows are bound. An instance given a parent adapter shows forwarded messages and
 * reads and fills the parent's maps, and any instance with a MessageResendAdapter set routes its
 * redraws there.
 */
package com.talbera.ktoreadom.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.DateHandler;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.utils.TimerSearchBreaker;
import com.talbera.ktoreadom.utils.image.LoaderTalkPhoto;
import com.talbera.ktoreadom.view.adapter.base.MediaVKBaseExpandableAdapter;
import com.talbera.ktoreadom.view.adapter.base.MediaVKContent;
import com.linearlistview.LinearListView;
import com.makeramen.RoundedImageView;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Extends the shared media adapter, whose initBaseFields and setupFields fill the attachment part
 * of each row; this class adds the day grouping, bubble placement and name lookups.
 */
public class MessageAdapter extends MediaVKBaseExpandableAdapter {

    private OnLoadListener onLoadListener;
    /**
     * Flat source list in display order. Day buckets are formed from consecutive runs, so messages
     * of one day must be adjacent. addMessages may append to the very list the caller passed in.
     */
    private List<Map<String, Object>> messages;
    private Activity act;
    private LayoutInflater lInflater;
    /**
     * Day buckets read by every list callback; replaced only on the main thread by a finished
     * grouping, or extended in place by addMessages.
     */
    private List<MessageInDay> messageInDayList = new ArrayList<>();
    /**
     * Set on an adapter that shows forwarded messages; while it is set, user and group lookups
     * read and fill this parent's maps.
     */
    private MessageAdapter parentAdapter;
    /**
     * User records keyed by id as a string, since lookups use id + ""; null until the first
     * users.get response or setUsers.
     */
    private Map<String, Map<String, Object>> users;
    /**
     * Group records keyed by id without a minus sign; unlike users it starts empty, so it is never
     * null.
     */
    private Map<String, Map<String, Object>> groups = new HashMap<>();
    private String userName, userAvatar;
    /**
     * Decides whether left-side bubbles show the sender's avatar and name.
     */
    private Boolean isMultiChat;
    /**
     * Comma-terminated ids waiting for a users.get request, for example "5,7,"; cleared when the
     * request is built.
     */
    private String chatsActiveUids = "";
    TimerSearchBreaker tsbLoadUsers;
    /**
     * Comma-terminated group ids waiting for a groups.getById request; cleared when the request is
     * built.
     */
    private String groupsInfo = "";
    TimerSearchBreaker tsbLoadGroups;
    /**
     * countMessagesToStart is an index in the merged list after a prepend; the two save positions
     * are the bucket and in-bucket index where that message landed, written during grouping.
     */
    private int saveGroupPosition, saveChildPosition, countMessagesToStart;
    /**
     * groupings counts started groupings and groupingShown is the one last applied; they differ
     * exactly while a newer grouping is still pending.
     */
    private int groupings, groupingShown;
    /**
     * When set, every notifyDataSetChanged of this adapter goes to it instead of this adapter's
     * own observers.
     */
    private MessageResendAdapter messageResendAdapter;


    /**
     * The inflater is fetched only for a non-null context. Both loaders exist before the first
     * grouping starts, and groupings is 1 once the constructor returns.
     */
    public MessageAdapter(Activity context, List<Map<String, Object>> messages, boolean isMultiChat) {
        this.isMultiChat = isMultiChat;
        act = context;
        this.messages = messages;
        if (context != null) {
            lInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        initLoaderUser();
        initLoaderGroups();
        sortedMessages();
    }

    public void sortedMessages() {
        // Grouping runs off the main thread on a copy of the list, which the main thread may add
        // to meanwhile. messageInDayList keeps its previous value until onPostExecute swaps in on
        // the main thread the result of the latest grouping (an earlier one finishing later is
        // dropped), and only then is onLoadListener told.
        final int grouping = ++groupings;
        final List<Map<String, Object>> messagesToGroup = new ArrayList<>(messages);
        AsyncTask<Object, List<MessageInDay>, List<MessageInDay>> asyncTask;
        asyncTask = new AsyncTask<Object, List<MessageInDay>, List<MessageInDay>>() {
            @Override
            protected List<MessageInDay> doInBackground(Object... params) {
                return convertToPairHistoryInDay(messagesToGroup);
            }

            @Override
            protected void onPostExecute(List<MessageInDay> messagesInDayList) {
                super.onPostExecute(messagesInDayList);
                if (grouping != groupings) return;
                groupingShown = grouping;
                messageInDayList = messagesInDayList;
                MessageAdapter.this.notifyDataSetChanged();
                if (onLoadListener != null)
                    onLoadListener.onLoadContent();
            }
        };
        // executeOnExecutor exists only from Honeycomb on; there it runs on the shared thread
        // pool, where plain execute would queue behind other serial tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            asyncTask.execute();
    }

    /**
     * Walks the messages in order. A new bucket starts when the list is empty or the day string
     * differs from the previous message's; otherwise the message joins the last bucket. Example:
     * days A, A, B, A give three buckets of sizes 2, 1, 1. Each bucket stores the full date-time
     * string of its first message.
     */
    private List<MessageInDay> convertToPairHistoryInDay(List<Map<String, Object>> messages) {
        List<MessageInDay> chatInDayList = new ArrayList<>();
        Map<String, Object> lastMessage = null;
        MessageInDay messageInDay = null;
        int item = 0;
        for (Map<String, Object> message : messages) {
            // The date field must be an Integer of seconds since the epoch; multiplying by 1000
            // gives milliseconds, so 60 becomes 60000.
            Long millisecond = Long.valueOf((Integer) message.get("date")) * 1000;
            Long millisecondLast = null;
            if (lastMessage != null) {
                millisecondLast = Long.valueOf((Integer) lastMessage.get("date")) * 1000;
            }
            // The isEmpty check must stay first: for the first message millisecondLast is null,
            // and the short-circuit keeps it from being unboxed into new Date.
            if (chatInDayList.isEmpty() ||
                    !DateHandler.convertOnlyDateToString(new Date(millisecond)).equals(DateHandler.convertOnlyDateToString(new Date(millisecondLast)))) {
                messageInDay = new MessageInDay();
                messageInDay.setDate(DateHandler.convertDateToString(new Date(millisecond)));
                messageInDay.addMessage(message);
                chatInDayList.add(messageInDay);
            } else {//один день
                chatInDayList.get(chatInDayList.size() - 1).addMessage(message);
            }
            lastMessage = message;
            // Records the bucket and index of the message at index countMessagesToStart. Example:
            // after 20 messages are prepended to 50, item 20 is the first older one; if it is the
            // third message of the second bucket, the positions are 1 and 2. When the list has no
            // such index, the previous values stay.
            if (item == countMessagesToStart) {
                saveGroupPosition = chatInDayList.size() - 1;
                saveChildPosition = messageInDay.size() - 1;
            }
            item++;
        }
        return chatInDayList;
    }

    @Override
    public Map<String, Object> getChild(int groupPosition, int childPosition) {
        // Positions index into the current buckets, so they match only the grouping last applied.
        return messageInDayList.get(groupPosition).getMessage(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every id is 0 and hasStableIds is false, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty bucket list gives 0 before any indexing, whatever groupPosition is.
        return messageInDayList == null || messageInDayList.size() == 0 ? 0 : messageInDayList.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        try {
            // Turns the bucket's stored date-time string into the header text; any exception from
            // that conversion yields an empty header.
            return DateHandler.getDateToJournal(messageInDayList.get(groupPosition).getDate());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public int getGroupCount() {
        return messageInDayList.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // A recycled header is reused as is; only its label text changes.
        LinearLayout remindDayLL = (LinearLayout) view;
        if (null == remindDayLL) {
            remindDayLL = (LinearLayout) lInflater.inflate(R.layout.item_text_group, null);
        }
        TextView labelTV = (TextView) remindDayLL.findViewById(R.id.labelTv);
        labelTV.setText(getGroup(groupPosition));
        return remindDayLL;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // groupPosition -1 selects the flat mode: the resend layout is inflated, and the row
            // reads messages directly instead of the day buckets.
            if (groupPosition == -1) {
                view = lInflater.inflate(R.layout.item_message_resend, parent, false);
            } else {
                view = lInflater.inflate(R.layout.item_message, parent, false);
            }
            holder = new ViewHolder();
            holder.avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
            holder.textTV = (TextView) view.findViewById(R.id.textTV);
            holder.timeTV = (TextView) view.findViewById(R.id.timeTV);
            holder.userNameTV = (TextView) view.findViewById(R.id.userNameTV);
            holder.contentLL = (LinearLayout) view.findViewById(R.id.contentLL);
            holder.messageLL = (LinearLayout) view.findViewById(R.id.messageLL);
            holder.resendMessagesLL = (LinearLayout) view.findViewById(R.id.resendMessagesLL);
            holder.resendMessagesLV = (LinearListView) view.findViewById(R.id.resendMessagesLV);
            holder.repostLL = (LinearLayout) view.findViewById(R.id.repostLL);
            holder.stateMessageIV = (ImageView) view.findViewById(R.id.stateMessageIV);
            initBaseFields(holder, view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Rows are recycled, so setupView first resets the text margins and name visibility that a
        // previous bind may have changed.
        setupView(holder);
        Map<String, Object> messageObj;
        if (groupPosition == -1) {
            messageObj = messages.get(childPosition);
            setupResendMessages(holder, messageObj);
        } else {
            messageObj = getChild(groupPosition, childPosition);
            setupMessages(holder, messageObj);
        }
        // The steps run in this order on every bind. setupExitOrEnterUser follows setupFields, so
        // nothing later in this method overwrites its action text, and initRepost rebuilds the
        // repost block last.
        initDate(holder.timeTV, messageObj);
        initStateMessage(holder.stateMessageIV, messageObj);
        initResendMessage(holder, messageObj);
        setupFields(act, null, messageObj, holder, MediaVKContent.ContentType.MESSAGES);
        setupExitOrEnterUser(holder, messageObj);
        initRepost(messageObj, holder);
        return view;
    }

    private void setupView(ViewHolder holder) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        holder.textTV.setLayoutParams(lp);
        holder.userNameTV.setVisibility(View.GONE);
    }

    private void setupExitOrEnterUser(ViewHolder holder, Map<String, Object> messageObj) {
        // Only the kick and create actions replace the text; any other action leaves textTV as the
        // earlier steps set it.
        if ((messageObj.get("action") != null && messageObj.get("action").toString().equals("chat_kick_user"))) {//пользователь вышел
            holder.textTV.setVisibility(View.VISIBLE);
            holder.textTV.setText(R.string.message_adapter_user_gone);
        }
        if ((messageObj.get("action") != null && messageObj.get("action").toString().equals("chat_create"))) {//чат создан
            holder.textTV.setVisibility(View.VISIBLE);
            holder.textTV.setText(R.string.message_adapter_user_create);
        }
    }

    private void setupMessages(ViewHolder holder, Map<String, Object> messageObj) {
        Integer fromIdMessage = (Integer) messageObj.get("from_id");
        // A message from the stored own id goes on the right with a 32 dp left margin and no
        // avatar; any other goes left. Example: at 480 dpi the 32 dp margin is 96 px.
        if (fromIdMessage == (Integer.parseInt(AppPreferences.getMyId(act)))) { //правое
            holder.avatarIV.setVisibility(View.GONE);
            holder.contentLL.setGravity(Gravity.RIGHT);
            holder.messageLL.setBackgroundResource(R.drawable.bubble_right);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(convertDpToPixel(32, act), 0, 0, 0);
            holder.messageLL.setLayoutParams(lp);
        } else { //левое
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only multi-user chats show the sender's avatar and name; a one-to-one chat hides the
            // avatar and keeps a 32 dp right margin.
            if (isMultiChat) {
                initAvatar(holder, fromIdMessage);
                lp.setMargins(0, 0, 0, 0);
            } else {
                holder.avatarIV.setVisibility(View.GONE);
                lp.setMargins(0, 0, convertDpToPixel(32, act), 0);

            }
            holder.messageLL.setLayoutParams(lp);
            holder.messageLL.setBackgroundResource(R.drawable.bubble_left);
            holder.contentLL.setGravity(Gravity.LEFT);
        }
    }

    /**
     * Any exception, such as a missing or non-Integer user_id, silently skips the remaining steps
     * of this method.
     */
    private void setupResendMessages(ViewHolder holder, Map<String, Object> messageObj) {
        try {
            holder.messageLL.setBackgroundColor(Color.TRANSPARENT);
            holder.contentLL.setBackgroundColor(Color.TRANSPARENT);
            initAvatar(holder, ((Integer) messageObj.get("user_id")).intValue());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            holder.messageLL.setLayoutParams(lp);
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks the sender up in the users map, which for a nested adapter is the parent's. A hit
     * loads the photo_50 avatar and shows first and last name. A miss queues the id for users.get
     * on the map's owner, and the row fills in on the redraw that follows the response. With no
     * map yet, a top-level adapter hides the avatar and queues nothing here.
     */
    private void initAvatar(ViewHolder holder, Integer fromIdMessage) {
        holder.userNameTV.setVisibility(View.GONE);
        holder.avatarIV.setVisibility(View.VISIBLE);
        Map<String, Map<String, Object>> userMap = isResendMessages() ? parentAdapter.getUsers() : users;
        if (userMap != null) {
            Map<String, Object> user = userMap.get(fromIdMessage + "");
            L.d("text resend fromId = " + fromIdMessage);
            L.d("text resend user = " + user);
            if (user != null) {
                if (user.get("photo_50") != null)
                    LoaderTalkPhoto.loadImage(act, user.get("photo_50").toString(), holder.avatarIV);
                if (user.get("first_name") != null) {
                    holder.userNameTV.setVisibility(View.VISIBLE);
                    holder.userNameTV.setText(user.get("first_name") + " " + user.get("last_name"));
                }
            } else {
                if (isResendMessages()) {
                    parentAdapter.loadChatActiveUser(fromIdMessage + "");
                } else
                    loadChatActiveUser(fromIdMessage + "");
            }
        } else if (!isResendMessages())
            holder.avatarIV.setVisibility(View.GONE);
    }

    /**
     * Each bind builds a fresh nested adapter for the forwarded messages. Their user_ids are
     * joined as "3,8,". If any of them is missing from this adapter's users map, all of them go
     * out in one immediate request through the nested adapter. The nested adapter gets this one as
     * its parent before it is attached. Any exception is dropped, leaving the block as the earlier
     * steps set it.
     */
    private void initResendMessage(ViewHolder holder, Map<String, Object> messageObj) {
        try {
            if (messageObj.get("fwd_messages") != null && !((List) messageObj.get("fwd_messages")).isEmpty()) {
                holder.resendMessagesLL.setVisibility(View.VISIBLE);
                List<Map<String, Object>> resendMessages = (List<Map<String, Object>>) messageObj.get("fwd_messages");
                MessageResendAdapter messageAdapter = new MessageResendAdapter(act, resendMessages, false);
                String uipParams = "";
                Boolean needLoad = false;
                for (Map<String, Object> resendResendMessage : resendMessages) {
                    uipParams += resendResendMessage.get("user_id") + ",";
                    if (users == null || !users.containsKey(resendResendMessage.get("user_id").toString())) {
                        needLoad = true;
                    }
                }
                if (needLoad) {
                    messageAdapter.loadChatActiveUsers(uipParams);
                }
                messageAdapter.setParentAdapter(this);
                holder.resendMessagesLV.setAdapter(messageAdapter);
            } else {
                holder.resendMessagesLL.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The long multiply turns seconds into milliseconds; only the time of day is shown, while the
     * day appears in the group header.
     */
    private void initDate(TextView dateTV, Map<String, Object> messageObj) {
        Long millisecond = (((Integer) messageObj.get("date"))).longValue() * 1000;
        dateTV.setText(DateHandler.getOnlyTime(new Date(millisecond)));
    }

    private void initRepost(Map<String, Object> messageObj, ViewHolder holder) {
        // Cleared on every bind, because rows are recycled and a post may already have been
        // inflated into this block.
        holder.repostLL.removeAllViews();
        // Only the first attachment is checked, and only the wall type counts as a repost.
        if (messageObj.get("attachments") != null && !((List) messageObj.get("attachments")).isEmpty() &&
                ((Map<String, Object>) ((List) messageObj.get("attachments")).get(0)).get("type").equals("wall")) {
            holder.repostLL.setVisibility(View.VISIBLE);
            Map<String, Object> wallObj = (Map<String, Object>) ((Map<String, Object>) ((List) messageObj.get("attachments")).get(0)).get("wall");
            // With a root given, inflate attaches item_post to repostLL and returns repostLL, so
            // the lookups below search the whole block.
            View view = lInflater.inflate(R.layout.item_post, holder.repostLL);
            RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
            LinearLayout contentLL = (LinearLayout) view.findViewById(R.id.contentLL);
            contentLL.setPadding(convertDpToPixel(16, act), convertDpToPixel(0, act), convertDpToPixel(16, act), convertDpToPixel(16, act));
            TextView nameGroupTV = (TextView) view.findViewById(R.id.nameTV);
            nameGroupTV.setPadding(convertDpToPixel(16, act), convertDpToPixel(0, act), convertDpToPixel(16, act), convertDpToPixel(0, act));
            TextView timeTV = (TextView) view.findViewById(R.id.createDateTV);
            try {
                // A missing or malformed post date leaves the time text unchanged.
                timeTV.setText(DateHandler.getFullDateToJournal(DateHandler.convertDateToString(new Date(((Integer) wallObj.get("date")) * 1000L))));
            } catch (Exception ignored) {
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(convertDpToPixel(40, act), convertDpToPixel(40, act));
            avatarIV.setLayoutParams(lp);
            RelativeLayout statsInfoRL = (RelativeLayout) view.findViewById(R.id.statsInfoRL);
            statsInfoRL.setVisibility(View.GONE);
            ViewHolder postHolder = new ViewHolder();
            initBaseFields(postHolder, view);
            setupFields(act, null, wallObj, postHolder, MediaVKContent.ContentType.MESSAGES);
            // Stripping the minus sign turns a from_id such as -123 into the key "123", the form
            // used in the group map. A user's post (from_id > 0) is looked up among the users.
            String groupId = wallObj.get("from_id").toString().replace("-", "");
            Map<String, Map<String, Object>> usersMap = isResendMessages() ? parentAdapter.getUsers() : users;
            // A positive from_id is a user. If the users map has it, the name and photo_50 are
            // filled in; otherwise the id is queued on the map's owner. In both cases the method
            // returns, skipping the group lookup.
            if ((Integer) wallObj.get("from_id") > 0) {
                if (usersMap == null || usersMap.get(groupId) == null) {
                    if (isResendMessages()) parentAdapter.loadChatActiveUser(groupId);
                    else loadChatActiveUser(groupId);
                } else {
                    nameGroupTV.setText(usersMap.get(groupId).get("first_name") + " " + usersMap.get(groupId).get("last_name"));
                    LoaderTalkPhoto.loadImage(act, usersMap.get(groupId).get("photo_50").toString(), avatarIV);
                }
                return;
            }

            // For a group, the fetch is queued on this adapter's own loader even when nested, and
            // that loader's response goes into the parent's map through addGroups. Example:
            // from_id -42 is looked up as "42".
            Map<String, Map<String, Object>> groupsMap = isResendMessages() ? parentAdapter.getGroups() : groups;
            if (groupsMap != null) {
                if (groupsMap.get(groupId) == null) {
                    loadChatGroupInfo(groupId);
                } else {
                    nameGroupTV.setText(groupsMap.get(groupId).get("name").toString());
                    LoaderTalkPhoto.loadImage(act, groupsMap.get(groupId).get("photo_50").toString(), avatarIV);
                }
            }
        } else holder.repostLL.setVisibility(View.GONE);
    }

    public void setSingleUser(String userName, String userAvatar) {
        this.userName = userName;
        this.userAvatar = userAvatar;
        notifyDataSetChanged();
    }

    /**
     * One day bucket: the date-time string of its first message, plus its messages in arrival
     * order. addMessages relies on convertDateToString output starting with
     * convertOnlyDateToString output for the same day; otherwise every appended message would open
     * a new bucket.
     */
    public class MessageInDay {
        private String date;
        private List<Map<String, Object>> messages = new ArrayList<>();

        public Map<String, Object> getMessage(int childPosition) {
            return messages.get(childPosition);
        }

        public void addMessage(Map<String, Object> message) {
            messages.add(message);
        }

        public int size() {
            return messages.size();
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        /**
         * Returns the live list, so changes made by reaOutMessage reach the stored message maps.
         */
        public List<Map<String, Object>> getMessages() {
            return messages;
        }
    }

    protected static class ViewHolder extends MediaVKContent.BaseViewHolder {
        RoundedImageView avatarIV;
        TextView textTV, timeTV, userNameTV;
        LinearLayout contentLL, messageLL;
        LinearLayout resendMessagesLL;
        LinearListView resendMessagesLV;
        ImageView stateMessageIV;
        LinearLayout repostLL;

    }

    /**
     * Appends the id with a trailing comma and passes the whole accumulated string to the user
     * loader. Ids keep accumulating until the loader's searchUpdate clears them, so they go out in
     * one request. Asking twice adds the id twice, for example "5,5,".
     */
    public void loadChatActiveUser(String uid) {
        chatsActiveUids += (uid) + ",";
        tsbLoadUsers.run(chatsActiveUids);
    }

    /**
     * Replaces the accumulated ids instead of adding to them, and asks the loader to run at once
     * through runNow.
     */
    public void loadChatActiveUsers(String uids) {
        chatsActiveUids = uids;
        tsbLoadUsers.runNow(chatsActiveUids);
    }

    /**
     * When the loader fires, it clears the pending ids and sends users.get for them with photo_50.
     * On success the target map, which is the parent's for a nested adapter, is created if needed.
     * It is then merged with the returned users keyed by id string, and the adapter redraws. Only
     * JSONException is caught; request errors are only logged.
     */
    private void initLoaderUser() {
        tsbLoadUsers = new TimerSearchBreaker(act, new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String t) {
                chatsActiveUids = "";
                VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", t, "fields", "photo_50"));
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        L.d("VKResponse response = " + response.responseString);
                        try {
                            if (isResendMessages()) {
                                if (parentAdapter.getUsers() == null) {
                                    parentAdapter.setUsers(new HashMap<String, Map<String, Object>>());
                                }
                            } else {
                                if (users == null) {
                                    users = new HashMap<>();
                                }
                            }
                            Map<String, Object> result = JsonUtils.jsonToMap(response.json);
                            List<Map<String, Object>> users_ = (List<Map<String, Object>>) result.get("response");
                            Map<String, Map<String, Object>> usersId = new HashMap<>();
                            for (Map<String, Object> user : users_) {
                                usersId.put(user.get("id").toString(), user);
                            }
                            if (isResendMessages()) {
                                parentAdapter.getUsers().putAll(usersId);
                            } else {
                                users.putAll(usersId);
                            }
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                    }
                });
                request.start();
            }

        });
    }

    public Map<String, Map<String, Object>> getUsers() {
        return users;
    }

    public void setUsers(Map<String, Map<String, Object>> users) {
        this.users = users;
    }

    /**
     * Same accumulation as loadChatActiveUser, here for groups.getById.
     */
    public void loadChatGroupInfo(String groupId) {
        groupsInfo += (groupId + ",");
        tsbLoadGroups.run(groupsInfo);
    }

    /**
     * Mirrors the user loader: it clears the pending group ids and sends groups.getById. Results
     * are keyed by id string and merged into this adapter's groups, or into the parent's when
     * nested, and then the adapter redraws. No creation step is needed because the groups map
     * starts empty.
     */
    private void initLoaderGroups() {
        tsbLoadGroups = new TimerSearchBreaker(act, new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String t) {
                groupsInfo = "";
                VKRequest request = new VKRequest("groups.getById", VKParameters.from("group_ids", t));
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        L.d("VKResponse response = " + response.responseString);
                        try {
                            Map<String, Object> result = JsonUtils.jsonToMap(response.json);
                            List<Map<String, Object>> groups_ = (List<Map<String, Object>>) result.get("response");
                            Map<String, Map<String, Object>> groupsId = new HashMap<>();
                            for (Map<String, Object> group : groups_) {
                                groupsId.put(group.get("id").toString(), group);
                            }
                            if (isResendMessages())
                                parentAdapter.addGroups(groupsId);
                            else
                                groups.putAll(groupsId);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                    }
                });
                request.start();
            }

        });
    }

    public void addGroups(Map<String, Map<String, Object>> groups_) {
        groups.putAll(groups_);
    }

    public Map<String, Map<String, Object>> getGroups() {
        return groups;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and rounds. Example: 16 dp at 320 dpi is 32
     * px, and 0 dp is 0 at any density.
     */
    private static Integer convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * A mark appears only on outgoing messages (out 1) that carry both fields: read_state 0 gives
     * a single check, and any other value gives the double check.
     */
    private void initStateMessage(ImageView stateMessageIV, Map<String, Object> messageObj) {
        if (messageObj.get("out") != null && messageObj.get("read_state") != null) {
            if ((int) messageObj.get("out") == 1) {
                stateMessageIV.setVisibility(View.VISIBLE);
                if ((((int) messageObj.get("read_state")) == 0)) {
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

    public List<Map<String, Object>> getMessages() {
        return messages;
    }

    /**
     * An adapter counts as nested exactly when a parent is set.
     */
    private Boolean isResendMessages() {
        return parentAdapter != null;
    }

    /**
     * Replaces the flat list and redraws but does not regroup, so the day buckets keep the old
     * messages until a grouping runs; only the flat -1 mode sees the new list at once.
     */
    public void setMessages(List<Map<String, Object>> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public void addMessages(List<Map<String, Object>> messages) {
        L.d("addMessages = " + messages);
        // With no buckets yet, or while a grouping is still running, the messages are appended to
        // the list and it is grouped again asynchronously.
        if (messageInDayList.isEmpty() || groupingShown != groupings) {
            this.messages.addAll(messages);
            sortedMessages();
        } else {
            if (this.messages.size() == 1 && messages.size() == 1) {
                L.d("this.messages.get(0).get(\"date\") = " + this.messages.get(0).get("date")
                        + " messages.get(0).get(\"date\") = " + messages.get(0).get("date"));
            }
            // When both lists hold exactly one message with the same date value, the incoming one
            // is taken as a repeat and dropped. Example: stored date 100 with incoming 100 is
            // ignored, while incoming 101 is appended.
            if (this.messages.size() != 1 || messages.size() != 1
                    || !String.valueOf(this.messages.get(0).get("date")).equals(String.valueOf(messages.get(0).get("date")))) {
                this.messages.addAll(messages);
                for (Map<String, Object> message : messages) {
                    // Appended messages go into the last day bucket, or into a new one when their
                    // day differs from that bucket's.
                    Date date = new Date((Integer) message.get("date") * 1000L);
                    if (!messageInDayList.get(messageInDayList.size() - 1).getDate().startsWith(DateHandler.convertOnlyDateToString(date))) {
                        MessageInDay messageInDay = new MessageInDay();
                        messageInDay.setDate(DateHandler.convertDateToString(date));
                        messageInDayList.add(messageInDay);
                    }
                    messageInDayList.get(messageInDayList.size() - 1).addMessage(message);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Prepends older messages. With no buckets yet, the incoming list itself becomes messages.
     * Otherwise, apart from the single-message repeat case, the old messages are appended to the
     * caller's list, which then becomes messages, and a regroup records where the first old
     * message lands. Example: 20 prepended to 50 gives 70, with the old first message at index 20.
     */
    public void addInStartMessages(List<Map<String, Object>> messages) {
        L.d("addMessages = " + messages);
        if (messageInDayList.isEmpty()) {
            this.messages = messages;
            sortedMessages();
        } else {
            L.d("this.messages.size() = " + this.messages.size() + " messages.size() = " + messages.size());
            if (this.messages.size() == 1 && messages.size() == 1) {
                L.d("this.messages.get(0).get(\"date\") = " + this.messages.get(0).get("date")
                        + " messages.get(0).get(\"date\") = " + messages.get(0).get("date"));
            }
            if (this.messages.size() != 1 || messages.size() != 1 || (((Integer) this.messages.get(0).get("date")).intValue() != ((Integer) messages.get(0).get("date")).intValue())) {
                // countMessagesToStart keeps this value for every later grouping until the next
                // prepend changes it.
                countMessagesToStart = messages.size();
                List<Map<String, Object>> newList = new ArrayList<>(this.messages);
                messages.addAll(newList);
                this.messages = messages;
                sortedMessages();
                return;
            }
            L.d("return");
        }
    }

    public interface OnLoadListener {
        void onLoadContent();
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setParentAdapter(MessageAdapter parentAdapter) {
        this.parentAdapter = parentAdapter;
    }

    public void setMessageResendAdapter(MessageResendAdapter messageResendAdapter) {
        this.messageResendAdapter = messageResendAdapter;
    }

    @Override
    public void notifyDataSetChanged() {
        if (messageResendAdapter != null)
            messageResendAdapter.notifyDataSetChanged();
        else
            super.notifyDataSetChanged();
    }

    /**
     * Marks every message in the current buckets as read by writing read_state 1 into the shared
     * maps, then redraws so that outgoing messages show the double check.
     */
    public void reaOutMessage() {
        if (messageInDayList == null)
            return;
        for (MessageInDay messageInDay : messageInDayList) {
            for (int i = messageInDay.getMessages().size() - 1; i >= 0; i--) {
                messageInDay.getMessages().get(i).put("read_state", 1);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Requires users to exist, which happens only after the first users.get response or a setUsers
     * call.
     */
    public Map<String, Object> getUser(String fromId) {
        return users.get(fromId);
    }

    /**
     * Both save positions are written during grouping, at the message whose index equals
     * countMessagesToStart.
     */
    public int getSaveGroupPosition() {
        return saveGroupPosition;
    }

    public int getSaveChildPosition() {
        return saveChildPosition;
    }
}
