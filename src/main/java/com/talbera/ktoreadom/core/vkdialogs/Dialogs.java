/*
 * Keeps one in-memory list of VK conversations, each a map with its last message under "message",
 * and pushes the whole list to registered observers after each change. connect pages the list in
 * with messages.getDialogs through a TimerSearchBreaker task and parses each response on the main
 * thread. The first parsed page starts a single long-poll subscription whose updates then edit the
 * same list in place: they move a dialog to the top on a new message, clear unread counts, mark
 * typing, and hide or restore dialogs on flag 128. stop ends the long poll and drops the list, so
 * a later connect starts again from offset 0.
 */
package com.talbera.ktoreadom.core.vkdialogs;

import android.os.Handler;
import android.os.Looper;

import com.talbera.ktoreadom.UILApplication;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.longpollserver.LongPollObserver;
import com.talbera.ktoreadom.core.longpollserver.LongPollServer;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.ConverterUtil;
import com.talbera.ktoreadom.utils.TimerSearchBreaker;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dialogs implements Observable {

    /**
     * The shared instance from getInstance; stop clears the list on this instance.
     */
    private static Dialogs instance;
    private LongPollServer longPollServer;
    /**
     * Unread-dialog total, set from unread_dialogs on each parsed page (0 when that is null) and
     * replaced by long-poll code 80.
     */
    private Integer countUnreadDialogs = 0;

    /**
     * Raw-typed observer list; registerObserver appends, so an observer added twice is notified
     * twice.
     */
    private DialogObservers dialogObservers;

    /**
     * Null until the first response is handled and again after stop; connect and isConnect treat a
     * non-null list as connected.
     */
    private List<Map<String, Object>> dialogs;
    /**
     * Dialogs taken out by a flag-128 set update, kept so that a flag-128 reset can put the same
     * map back.
     */
    private List<Map<String, Object>> removedDialogs = new ArrayList<>();

    /**
     * Total dialog count reported by the last page; paging stops once offset reaches it.
     */
    private Integer countDialogs = 0;
    /**
     * Start of the next page; it advances by 200 per handled response and goes back to 0 in
     * clearDialogs.
     */
    private Integer offset = 0;
    TimerSearchBreaker tsb;

    OnNotPermListener onNotPermListener;

    public Dialogs() {
        dialogObservers = new DialogObservers();
    }

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static Dialogs getInstance() {
        if (instance == null) {
            instance = new Dialogs();
        }
        return instance;
    }

    @Override
    public void registerObserver(DialogsObserver observer) {
        dialogObservers.add(observer);
    }

    @Override
    public void removeObserver(DialogsObserver observer) {
        dialogObservers.remove(observer);
    }

    /**
     * Returns at once when a list already exists, so repeated calls don't restart paging;
     * otherwise it builds the paging task and runs it once through addDialogs to fetch the first
     * page.
     */
    public void connect() {
        L.d("testDialog Dialogs connect");
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if(dialogs != null)
            return;

        tsb = new TimerSearchBreaker(new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String s) {
                // load the next page until every dialog has been fetched
                if(dialogs == null || offset < countDialogs) {

                    // Example: with count 450, successive runs request offsets 0, 200 and 400;
                    // after the third, offset is 600 and later runs send nothing. While dialogs is
                    // null the request goes out whatever countDialogs holds, which starts at 0.
                    VKRequest request = new VKRequest("messages.getDialogs", VKParameters.from("count", 200, "offset", offset));

                    request.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(final VKResponse response) {
                            super.onComplete(response);

                            // Parsing runs on the main thread, where the long poll also changes
                            // the list and the adapter reads it; observers are notified through
                            // mainHandler afterwards.
                            Runnable t = new Runnable() {
                                public void run()
                                {
                                    L.d("VKResponse response = " + response.responseString);
                                    try {
                                        // offset moves before parsing, so a page whose JSON fails
                                        // still counts as fetched and the next run asks for the
                                        // page after it.
                                        offset += 200;

                                        tsb.progressComplete();

                                        // The list is created before any parsing, so from here
                                        // isConnect is true and connect returns early even if this
                                        // page fails to parse.
                                        if (dialogs == null) {
                                            dialogs = new ArrayList<>();
                                        }

                                        L.d("test dialogs size = " + dialogs.size());

                                        JSONObject responseJSONObject = response.json.getJSONObject("response");

                                        if (!responseJSONObject.isNull("unread_dialogs")) {
                                            countUnreadDialogs = responseJSONObject.getInt("unread_dialogs");
                                        } else {
                                            countUnreadDialogs = 0;
                                        }
                                        countDialogs = responseJSONObject.getInt("count");

                                        // ConverterUtil.toList turns the items array into lists
                                        // and maps, which the loop casts to maps holding a nested
                                        // message map.
                                        List items = ConverterUtil.toList(responseJSONObject.getJSONArray("items"));
                                        L.d("test items = " + items);
                                        // A chat message is kept only when chat_active is a
                                        // non-empty list, and a message without chat_active is
                                        // kept when it has user_id; anything else is dropped. For
                                        // example, a chat whose chat_active is an empty list is
                                        // skipped.
                                        for (Map<String, Object> itemMap : (List<Map<String, Object>>) items) {

                                            Map<String, Object> messageMap = (Map<String, Object>) itemMap.get("message");
                                            if (messageMap.get("chat_active") != null) {
                                                if (((List) messageMap.get("chat_active")).size() != 0)
                                                    dialogs.add(itemMap);
                                            } else if (messageMap.get("user_id") != null) {
                                                dialogs.add(itemMap);
                                            }
                                        }

                                        // Observers get the list object itself, not a copy, in a
                                        // post that runs after this parsing step.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogObservers.notifyObjectModified(dialogs);
                                            }
                                        });

                                        // Called after every page, but the guard in
                                        // initLongPollServer makes it subscribe only once.
                                        initLongPollServer();


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            mainHandler.post(t);


                        }

                        @Override
                        public void onError(VKError error) {
                            // Every request error reaches the listener when one is set. offset
                            // stays unchanged, so the next addDialogs asks for the same page
                            // again.
                            if(onNotPermListener != null)
                            onNotPermListener.onError(error);

                            // A network or HTTP error carries no apiError; the error's own text
                            // covers both kinds.
                            L.d("dialogs error = " + error);

                        }
                    });

                    request.start();
                }
            }
        });
        addDialogs();

    }

        /**
         * Passes an empty string to tsb.runBefore; the task ignores its argument and decides from
         * dialogs, offset and countDialogs whether to send a request. tsb exists only after
         * connect, so calling this before connect throws a NullPointerException.
         */
        public void addDialogs()
    {
        tsb.runBefore("");
    }

    /**
     * Registers one LongPollObserver with the LongPollServer singleton; the non-null check keeps
     * later pages from adding a second subscriber.
     */
    private void initLongPollServer() {
        if (longPollServer != null) return;
        L.d("testDialog Dialogs initLongPollServer");
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        longPollServer = LongPollServer.getInstance();
        longPollServer.registerObserver(new LongPollObserver() {
            @Override
            public void updateMessage(JSONObject json) {
                try {

                    JSONArray updatesJSONArray = json.getJSONArray("updates");

                    // Element 0 of each update selects the case, and every listed code notifies
                    // observers even when nothing changed; codes not listed are ignored without a
                    // notification. The try wraps the loop, so a JSONException on one update
                    // abandons the rest of the batch.
                    for (int i = 0; i < updatesJSONArray.length(); i++) {
                        JSONArray updateJSONArray = updatesJSONArray.getJSONArray(i);

                        switch (updateJSONArray.getInt(0)) {

                            case 2:
                                // Only a value of exactly 128 counts; a combined value such as 129
                                // leaves the list alone.
                                if (updateJSONArray.getInt(2) == 128)
                                    removeDialog(updateJSONArray);
                                dialogObservers.notifyObjectModified(dialogs);
                                break;

                            case 3:
                                if (updateJSONArray.getInt(2) == 128)
                                    restoreDialog(updateJSONArray);
                                dialogObservers.notifyObjectModified(dialogs);
                                break;

                            case 4:
                                addNewMessage(updateJSONArray);
                                dialogObservers.notifyObjectModified(dialogs);
                                break;

                            case 6:
                                readMessage(updateJSONArray);
                                dialogObservers.notifyObjectModified(dialogs);
                                break;

                            case 7:

                                reaOutMessage(updateJSONArray);
                                dialogObservers.notifyObjectModified(dialogs);
                                break;


                            case 61:
                                writeOutMessage(updateJSONArray);
                                dialogObservers.notifyObjectModified(dialogs);
                                break;

                            case 62:
                                writeOutMessage(updateJSONArray);
                                dialogObservers.notifyObjectModified(dialogs);
                                break;

                            case 80:
                                // Code 80 carries the new unread-dialog total in element 1.
                                countUnreadDialogs = updateJSONArray.getInt(1);
                                dialogObservers.notifyObjectModified(dialogs);
                                break;

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Finds a loaded dialog by a linear scan and returns its map, or null. Ids between 1000000000
     * and 2000000000 become negative (1000000005 gives -5), and a chat's id is chat_id plus
     * 2000000000 (chat 7 gives 2000000007), so both sides compare in one id space. Every stored
     * message map must hold chat_id or user_id; otherwise dialogId is null and equals throws.
     */
    private Map<String,Object> getDialogById(Integer peer_id)
    {
        if(peer_id > 1000000000 && peer_id < 2000000000)
            peer_id = -(peer_id - 1000000000);

        Integer dialogId;
        for (Map<String,Object> itemMap: dialogs) {

            Map<String,Object> messageMap = (Map<String,Object>) itemMap.get("message");
            if(messageMap.get("chat_id") != null)
                dialogId = (Integer) messageMap.get("chat_id") + 2000000000;
            else
                dialogId = (Integer) messageMap.get("user_id");
            L.d("dialogId = " + dialogId + " aimDialogId = " + peer_id);
            if(dialogId.equals(peer_id))
            {
                L.d("== dialogId = " + dialogId + " aimDialogId = " + peer_id);
                return itemMap;
            }
        }
            return null;
    }

    /**
     * Handles code 4: element 1 goes to id, 2 holds flags, 3 is the peer id, 4 the date, 5 the
     * title, 6 the body and 7 an extra object. An existing dialog is taken out and its message map
     * overwritten in place; otherwise fresh maps are built. The dialog then goes back in at index
     * 0, so the latest conversation leads the list.
     */
    private void addNewMessage(JSONArray msg)
    {
        try {
            Map<String,Object> dialogMap;
            Map<String,Object> messageMap;

            dialogMap = getDialogById(msg.getInt(3));

            if(dialogMap != null) {
                // Removal comes first, and JSONExceptions are swallowed, so a failure before the
                // add at the end leaves this dialog out of the list.
                dialogs.remove(dialogMap);
                messageMap = (Map<String,Object>) dialogMap.get("message");
            } else {
                dialogMap = new HashMap<>();
                messageMap = new HashMap<>();
                dialogMap.put("message",messageMap);
            }

            messageMap.put("id", msg.getInt(1));
            messageMap.put("read_state", 0);

            // Peers from 2000000000 up are chats: chat_id is the peer minus 2000000000, and the
            // sender comes from the from field of element 7. out is 1 when that sender, as a
            // string, equals the stored own id, for example from 12345 against id 12345.
            if(msg.getInt(3) >= 2000000000) {
                messageMap.put("chat_id", msg.getInt(3) - 2000000000);
                if(AppPreferences.getMyId(UILApplication.context).equals("" + msg.getJSONObject(7).getInt("from")))
                    messageMap.put("out",1);
                else
                    messageMap.put("out",0);
                messageMap.put("user_id", Integer.parseInt(msg.getJSONObject(7).getString("from")));
            }else {
                Integer peer_id = msg.getInt(3);
                if(peer_id > 1000000000 && peer_id < 2000000000)
                    peer_id = -(msg.getInt(3) - 1000000000);

                messageMap.put("user_id", peer_id);
                // For other peers, out is the OUTBOX bit (2) of the flags in element 2, whatever
                // other flags (such as 512, media) come with it.
                if((msg.getInt(2) & 2) != 0)
                    messageMap.put("out",1);
                else
                    messageMap.put("out",0);
            }

            messageMap.put("body",msg.getString(6));
            messageMap.put("date",msg.getInt(4));
            messageMap.put("title",msg.getString(5));
            // Clearing the typing mark means a pending writeOutMessage timer finds null and
            // neither clears nor notifies again.
            messageMap.put("write_message", null);

            // Must run after out is set above, because getUnreadMessages unboxes it.
            getUnreadMessages(dialogMap);
            checkAtachments(messageMap, msg);

            dialogs.add(0,dialogMap);

        } catch (JSONException e) {
        }

    }

    /**
     * Counts incoming messages on the dialog map, not the message map. out 0 raises unread by one
     * (absent gives 1, 2 gives 3); out 1 leaves it as it is.
     */
    private void getUnreadMessages(Map<String,Object> dialogMap) {
        Integer out = (Integer) ((Map<String,Object>)dialogMap.get("message")).get("out");

        if(out == 0) {
            Integer unread = 0;

            if(dialogMap.get("unread") != null)
                unread = (Integer) dialogMap.get("unread");

            dialogMap.put("unread",++unread);

        }
    }

    /**
     * Code 6 zeroes the unread count of the dialog whose peer id is element 1; unknown peers are
     * ignored.
     */
    private void readMessage(JSONArray msg) {
        try {
            Map<String,Object> dialogMap = getDialogById(msg.getInt(1));
            if(dialogMap != null) {
                dialogMap.put("unread", 0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 7 sets read_state 1 on the dialog's last message and leaves the unread count unchanged.
     */
    private void reaOutMessage(JSONArray msg) {
        try {
            Map<String,Object> dialogMap = getDialogById(msg.getInt(1));
            if(dialogMap != null) {
                Map<String,Object> messageMap = (Map<String, Object>) dialogMap.get("message");
                messageMap.put("read_state", 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 61 and 62 store element 1 as write_message on the last message. Code 61 looks the
     * dialog up by element 1; code 62 looks it up as a chat, by element 2 plus 2000000000.
     */
    private void writeOutMessage(JSONArray msg) {
        try {

            Map<String,Object> dialogMap;

            if(msg.getInt(0) == 61)
                 dialogMap = getDialogById(msg.getInt(1));
            else
                dialogMap = getDialogById(msg.getInt(2) + 2000000000);

            if(dialogMap != null) {
                final Map<String,Object> messageMap = (Map<String, Object>) dialogMap.get("message");
                messageMap.put("write_message", msg.getInt(1));

                // Each event schedules its own clear after 5000 ms on the main thread, and no
                // timer is cancelled. An earlier timer can therefore clear a mark set by a later
                // event before that event's 5 seconds have passed.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {

                                // A mark already cleared by a new message or by another timer
                                // skips the extra notification.
                                if(messageMap.get("write_message") == null) return;
                                messageMap.put("write_message", null);
                                dialogObservers.notifyObjectModified(dialogs);

                            }
                        }, 5000);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records only attach1_type as a single attachment. A present fwd key gives an empty
     * fwd_messages list. The two try blocks are separate, so a missing attachment does not skip
     * the fwd check. Those of the previous message on a reused map are dropped first.
     */
    private void checkAtachments(Map<String,Object> messageMap, JSONArray msg) {
        messageMap.remove("attachments");
        messageMap.remove("fwd_messages");

        try {

            List<Map<String,Object>> attachmentes = new ArrayList<>();
            Map<String,Object> attachmenteMap = new HashMap<>();
            // A missing element 7 or attach1_type throws into the empty catch and leaves
            // attachments absent.
            String attche_type = msg.getJSONObject(7).getString("attach1_type");
            attachmenteMap.put("type", attche_type);
            attachmentes.add(attachmenteMap);
            messageMap.put("attachments", attachmentes);

        } catch (JSONException e) {
        }

        try {
            msg.getJSONObject(7).getString("fwd");
            List<Map<String,Object>> fwd_messages = new ArrayList<>();
            messageMap.put("fwd_messages", fwd_messages);

        } catch (JSONException e) {
        }

    }

    /**
     * Moves the dialog for the peer in element 3 from dialogs into removedDialogs, keeping its map
     * for restoreDialog; unknown peers change nothing.
     */
    private void removeDialog(JSONArray msg) {
        try {
            Map<String,Object> dialogMap = getDialogById(msg.getInt(3));
            L.d("removeDialog dialog = " + dialogMap);
            if(dialogMap != null) {
                L.d("removeDialog");
                removedDialogs.add(dialogMap);
                dialogs.remove(dialogMap);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches against removedDialogs with the id rule of getDialogById but without the negative
     * mapping, comparing with the raw element 3; a match goes back to the top of dialogs.
     */
    private void restoreDialog(JSONArray msg) {
        try {

            for (Map<String,Object>dialog: removedDialogs) {

                Map<String,Object>messageMap = (Map<String, Object>) dialog.get("message");
                Integer dialogId;
                if(messageMap.get("chat_id") != null)
                    dialogId = (Integer) messageMap.get("chat_id") + 2000000000;
                else
                    dialogId = (Integer) messageMap.get("user_id");

                if(dialogId.equals(msg.getInt(3))) {
                    // Returning right after the removal ends the for-each before its iterator
                    // advances, which could otherwise throw ConcurrentModificationException.
                    removedDialogs.remove(dialog);
                    dialogs.add(0,dialog);
                    return;
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later updates; it is null before the first
     * page and after stop.
     */
    public List<Map<String,Object>> getListDialogs()
    {
        return dialogs;
    }

    public Integer getCountUnreadDialogs()
    {
        L.d("getCountUnreadDialogs countUnreadDialogs = " + countUnreadDialogs);
        return countUnreadDialogs;
    }

    /**
     * True once a first response has created the list, even if that page failed to parse.
     */
    public Boolean isConnect() {
        return dialogs != null;
    }

    /**
     * Does nothing before the long poll has started. Otherwise it stops the long poll and drops
     * the list so connect can load again from the first page. Observers stay registered.
     */
    public void stop()
    {
        if(longPollServer == null) return;
        longPollServer.stop();
        longPollServer = null;
        instance.clearDialogs();
    }

    /**
     * countDialogs, countUnreadDialogs and removedDialogs keep their values. With dialogs null,
     * the next run still loads from offset 0 whatever countDialogs holds.
     */
    private void clearDialogs()
    {
        dialogs = null;
        offset = 0;
    }

    /**
     * Holds a single listener: a new call replaces the previous one, and null turns forwarding
     * off.
     */
    public void setNotPermListener(OnNotPermListener listener)
    {
        onNotPermListener = listener;
    }

    /**
     * Receives each VKError of a dialog page request, not only permission errors.
     */
    public interface OnNotPermListener{
        void onError(VKError error);
    }

}
