/*
 * Shows the attachments picked for a VK wall post or message in a horizontal RecyclerView and
 * uploads the local photos among them. Each item is a map, and items whose IMAGE key holds a file
 * path are queued in imagesToUpload. A PauseRunnable calls onCall with a queue index, which asks
 * VK for an upload server, posts the file there from a worker thread, saves the photo, and then,
 * on the main thread, loadComplete swaps the item's map for the saved photo's fields.
 * getAttachmentsToSend joins the finished items into one comma-separated string. The RecyclerView
 * is hidden whenever a change leaves the list empty.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.utils.PauseRunnable;
import com.talbera.ktoreadom.utils.view.PickAttachments;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HorizontalAttachmentsAdapter extends RecyclerView.Adapter<HorizontalAttachmentsAdapter.SimpleViewHolder> {

    /**
     * Values of the TYPE key: onBindViewHolder picks the panel icon and caption by them, and
     * getAttachmentsToSend starts each entry with the type string.
     */
    public final static String TYPE_PHOTO = "photo";
    public final static String TYPE_VIDEO = "video";
    public final static String TYPE_AUDIO = "audio";
    public final static String TYPE_DOC = "doc";

    /**
     * Key holding a local file path; a non-null value marks an item whose upload has not finished
     * and makes binding show the progress overlay.
     */
    public static final String IMAGE = "IMAGE";

    public static final String TYPE = "TYPE";
    /**
     * TYPE of a place item: it is bound with a place icon, left out of getAttachmentsToSend and
     * removed by clearGeoPlaceItem.
     */
    public static final String TYPE_PLACE = "TYPE_PLACE";

    public static final String DOC_PATH = "DOC_PATH";
    public static final String DOC_NAME = "DOC_NAME";

    /**
     * The strip this adapter fills; checkVisible switches it between GONE and VISIBLE.
     */
    private final RecyclerView attachmentsTWV;

    /**
     * Static, so one listener serves the holders of every adapter instance, and
     * setOnItemClickListener on any instance replaces it for all.
     */
    private static ClickListener clickListener;

    /**
     * Every item must carry a TYPE, because binding and clearGeoPlaceItem call equals on it
     * without a null check.
     */
    private List<Map<String, Object>> mItems;
    private final Context mContext;

    private List<Boolean> checkedList = new ArrayList<>();

    /**
     * Upload queue whose index is the i that onCall receives; entries become "" but are never
     * removed, so each index keeps meaning the same photo.
     */
    private List<String> imagesToUpload;
    /**
     * Created with the first non-empty queue; later calls only ask this same runner to resume.
     */
    private PauseRunnable pauseRunnable;

    /**
     * The list starts empty, so checkVisible hides the strip until the first item arrives.
     */
    public HorizontalAttachmentsAdapter(Context context, RecyclerView attachmentsTWV) {
        mContext = context;
        mItems = new ArrayList<>();
        this.attachmentsTWV = attachmentsTWV;

        checkVisible();
    }

    /**
     * Queued upload paths are blanked rather than removed, so the runner and uploads in flight
     * keep their indices: their later results find no matching item and are dropped, and the same
     * photo can be attached and uploaded again.
     */
    public void clearAll() {
        mItems = new ArrayList<>();
        if (imagesToUpload != null) Collections.fill(imagesToUpload, "");

        checkVisible();
        notifyDataSetChanged();
    }

    /**
     * Items are all added first and the queue is checked once for the whole batch.
     */
    public void addItems(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            addItem(item);
            checkedList.add(false);
        }

        startUploadLocalFiles();
    }

    /**
     * Without a queue, or with an empty one, it collects every IMAGE path in mItems and starts a
     * runner thread if any were found. Otherwise it appends only paths not already queued.
     * Example: queue [a, b] becomes ["", ""] after both saves; attaching a again fails the
     * contains check, so a is appended at index 2 and the runner is resumed.
     */
    private void startUploadLocalFiles() {
        if (imagesToUpload == null || imagesToUpload.isEmpty()) {
            // Synchronized: the runner and the upload threads read it while the main thread adds
            imagesToUpload = Collections.synchronizedList(new ArrayList<String>());
            for (Map<String, Object> item : mItems) {
                if (item.get(IMAGE) != null) {
                    imagesToUpload.add(item.get(IMAGE).toString());
                }
            }

            if (!imagesToUpload.isEmpty()) {
                pauseRunnable = new PauseRunnable(new PauseRunnable.OnThreadListener() {
                    @Override
                    public void onCreate(PauseRunnable c) {

                    }

                    @Override
                    public void onCall(final int i) {
                        // Indices past the queue's end are ignored.
                        if (i >= imagesToUpload.size()) {
                            return;
                        }
                        L.d("pauseRunnable upload i = " + i + " path = " + imagesToUpload.get(i));

                        VKRequest uploadServerRequest;
                        // The static isTypePost flag picks the wall or the message endpoints; it
                        // is read again at save time, so the save follows its value at that
                        // moment.
                        if (PickAttachments.isTypePost) {
                            uploadServerRequest = new VKRequest("photos.getWallUploadServer");
                        } else {
                            uploadServerRequest = new VKRequest("photos.getMessagesUploadServer");
                        }

                        uploadServerRequest.setRequestListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse uploadServerResponse) {
                                super.onComplete(uploadServerResponse);
                                // VK callbacks hand the upload off to a worker thread. The save's
                                // result goes back to the main thread, where mItems is changed.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        L.d("VKResponse response = " + uploadServerResponse.responseString);
                                        try {
                                            // The upload server's address is response.upload_url;
                                            // a JSONException here is logged and this photo's
                                            // upload goes no further.
                                            JSONObject uploadServer = uploadServerResponse.json.getJSONObject("response");
                                            uploadImageToVk(uploadServer.getString("upload_url"), imagesToUpload.get(i), new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                    L.d("uploadImageToVk var1 = " + String.valueOf(uploadServerResponse));
                                                    try {
                                                        // The upload server answers with JSON carrying
                                                        // photo, server and hash, which are passed unchanged
                                                        // to the save call.
                                                        String response = new String(responseBody);
                                                        JSONObject obj = new JSONObject(response);
                                                        VKRequest request;
                                                        if (PickAttachments.isTypePost) {
                                                            request = new VKRequest("photos.saveWallPhoto", VKParameters.from("photo", obj.getString("photo"), "server", obj.getString("server"), "hash", obj.getString("hash")));
                                                        } else {
                                                            request = new VKRequest("photos.saveMessagesPhoto", VKParameters.from("photo", obj.getString("photo"), "server", obj.getString("server"), "hash", obj.getString("hash")));
                                                        }
                                                        request.setRequestListener(new VKRequest.VKRequestListener() {
                                                            @Override
                                                            public void onComplete(VKResponse response) {
                                                                super.onComplete(response);
                                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        L.d("VKResponse response = " + response.responseString);
                                                                        try {
                                                                            // The save answers with an array whose first element
                                                                            // describes the stored photo and becomes the item's
                                                                            // new map.
                                                                            JSONObject responseForItem = response.json.getJSONArray("response").getJSONObject(0);
                                                                            loadComplete(i, responseForItem);
                                                                            // Done: the same photo can be attached and uploaded again
                                                                            imagesToUpload.set(i, "");
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onError(VKError error) {
                                                                try {
                                                                    if (error.apiError != null) {
                                                                        // Only API error code 6 is retried, by repeating the
                                                                        // same save request after one second; any other
                                                                        // error ends this upload.
                                                                        if (error.apiError.errorCode == 6) {
                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    request.repeat();
                                                                                }
                                                                            }, 1000);
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        });
                                                        request.start();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                    L.d("uploadImageToVk var2");
                                                    // Like API error 6: after one second the upload starts
                                                    // again from a fresh upload server
                                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            uploadServerRequest.repeat();
                                                        }
                                                    }, 1000);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }

                            @Override
                            public void onError(VKError error) {
                                try {
                                    if (error.apiError != null) {
                                        // The same retry for the upload-server request: code 6
                                        // repeats it after one second, other errors end this
                                        // upload.
                                        if (error.apiError.errorCode == 6) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    uploadServerRequest.repeat();
                                                }
                                            }, 1000);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        uploadServerRequest.start();

                        // setResume is called only while entries remain after i; for the last
                        // entry, startUploadLocalFiles calls it when new paths are appended.
                        if (i < imagesToUpload.size() - 1) {
                            pauseRunnable.setResume();
                        }
                    }

                    @Override
                    public void onFinish() {
                    }

                }, 700);

                new Thread(pauseRunnable).start();
            }
        } else {
            Boolean addedNewPaths = false;
            for (Map<String, Object> item : mItems) {
                // The contains check skips a path still pending, so a photo attached twice before
                // its upload ends is queued once.
                if (item.get(IMAGE) != null && !imagesToUpload.contains(item.get(IMAGE).toString())) {
                    imagesToUpload.add(item.get(IMAGE).toString());
                    addedNewPaths = true;
                }
            }

            // Only new paths wake the runner; a batch with nothing new leaves it as it is.
            if (addedNewPaths && pauseRunnable != null) {
                pauseRunnable.setResume();
            }
        }
    }

    /**
     * Finds the item by comparing paths, not by position, since items may have been added or
     * removed after queueing. The first item whose IMAGE equals queue entry i gets the saved
     * photo's fields with TYPE set to photo; if none matches, nothing changes.
     */
    private void loadComplete(Integer i, JSONObject responseForItem) {
        int index = 0;
        for (Map<String, Object> item : mItems) {
            if (item.get(IMAGE) != null && item.get(IMAGE).toString().equals(imagesToUpload.get(i))) {
                // Cleared before the replacement, so even if the conversion below fails the item
                // no longer counts as pending and loses its progress overlay.
                item.put(IMAGE, null);

                try {
                    // TYPE is put into the JSON so the new map has TYPE photo, which binding and
                    // getAttachmentsToSend both require.
                    responseForItem.put(TYPE,TYPE_PHOTO);
                    mItems.set(index, JsonUtils.jsonToMap(responseForItem));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This method runs on the main thread, like every other change of mItems.
                notifyItemChanged(index);
                return;
            }
            index++;
        }

    }

    public void addItem(Map<String, Object> item) {
        // A copy: loadComplete empties the IMAGE of the strip's map, and the sheet's map of the
        // same phone photo must keep it for attaching the photo again
        mItems.add(new HashMap<>(item));
        notifyItemInserted(mItems.size() - 1);

        // The first item added makes the strip visible.
        checkVisible();
    }

    /**
     * Removes every place item; each removal notifies the RecyclerView and rechecks visibility.
     */
    public void clearGeoPlaceItem() {
        // Walk backwards so removals don't shift the indices still to be checked
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).get(TYPE).equals(TYPE_PLACE)) {
                removeItem(i);
            }
        }
    }

    /**
     * pos must be a valid index of mItems. The queue is not touched, so an upload in flight for a
     * removed photo later finds no item to update.
     */
    public void removeItem(int pos) {
        mItems.remove(pos);
        notifyItemRemoved(pos);

        checkVisible();
    }

    /**
     * Hides the whole RecyclerView, not only its contents, when there is nothing to show.
     */
    private void checkVisible() {
        if (getItemCount() == 0) {
            attachmentsTWV.setVisibility(View.GONE);
        } else {
            attachmentsTWV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_attachment_upload, parent, false);
        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        Map<String, Object> item = mItems.get(position);

        // The overlay is hidden first and shown again only for a pending local photo, so a
        // recycled holder does not keep it.
        holder.progressBarRL.setVisibility(View.GONE);
        if (item.get(IMAGE) != null) {
            // A pending photo is loaded straight from its local path, with a solid color as
            // placeholder while Glide decodes it.
            Glide.with(mContext)
                    .load(item.get(IMAGE))
                    .centerCrop()

                    .placeholder(new ColorDrawable(mContext.getResources()
                            .getColor(R.color.blue_dark_empty_photo)))

                    .crossFade()
                    .into(new GlideDrawableImageViewTarget(holder.imageView1));

            // The overlay stays until loadComplete swaps the map and notifyItemChanged rebinds
            // this position without IMAGE.
            holder.progressBarRL.setVisibility(View.VISIBLE);
        } else {
            String urlImage1 = "";
            // For saved photos photo_130 is preferred and photo_75 is the fallback; with neither,
            // no image is loaded.
            if (item.get("photo_130") != null) {
                urlImage1 = item.get("photo_130").toString();
            } else if (item.get("photo_75") != null) {
                urlImage1 = item.get("photo_75").toString();
            }

            if (!urlImage1.isEmpty()) {
                Glide.with(mContext)
                        .load(urlImage1)
                        .centerCrop()

                        .placeholder(new ColorDrawable(mContext.getResources()
                                .getColor(R.color.blue_dark_empty_photo)))

                        .crossFade()
                        .into(new GlideDrawableImageViewTarget(holder.imageView1));
            }
        }

        // A recycled holder may still show another item's title.
        holder.titleTV.setText("");
        // Video, audio, doc and place items show the panel with their own icon, and the first
        // three also show their title when present; any other TYPE, photo included, hides the
        // panel.
        if (item.get(TYPE).equals(TYPE_VIDEO)) {
            holder.videoPanelRL.setVisibility(View.VISIBLE);
            holder.videoPlayIV.setVisibility(View.VISIBLE);
            holder.videoPlayIV.setImageResource(R.drawable.ic_play_white_24dp);

            if (item.get("title") != null) {
                holder.titleTV.setText(item.get("title").toString());
            }
        }  else if (item.get(TYPE).equals(TYPE_AUDIO)) {
            holder.videoPanelRL.setVisibility(View.VISIBLE);
            holder.videoPlayIV.setVisibility(View.VISIBLE);

            if (item.get("title") != null) {
                holder.titleTV.setText(item.get("title").toString());
            }

            holder.videoPlayIV.setImageResource(R.drawable.ic_audiotrack_white_24dp);
        }  else if (item.get(TYPE).equals(TYPE_DOC)) {
            holder.videoPanelRL.setVisibility(View.VISIBLE);
            holder.videoPlayIV.setVisibility(View.VISIBLE);

            if (item.get("title") != null) {
                holder.titleTV.setText(item.get("title").toString());
            }
            holder.videoPlayIV.setImageResource(R.drawable.ic_description_white_24dp);
        } else if (item.get(TYPE).equals(TYPE_PLACE)) {
            holder.videoPanelRL.setVisibility(View.VISIBLE);
            holder.videoPlayIV.setVisibility(View.VISIBLE);

            // Place items get a fixed caption instead of an item title.
            holder.titleTV.setText("Место");

            holder.videoPlayIV.setImageResource(R.drawable.ic_place_white_24dp);
        } else {
            holder.videoPanelRL.setVisibility(View.GONE);
            holder.videoPlayIV.setVisibility(View.GONE);
        }
    }

    /**
     * Builds type + owner_id + "_" + id for each finished item, joined by commas. Example: {TYPE
     * video, owner_id -3, id 9} and {TYPE photo, owner_id 5, id 7} give "video-3_9,photo5_7".
     */
    public String getAttachmentsToSend() {
        String ids = "";

        for (Map<String, Object> item : mItems) {
            // Items lacking owner_id or id, such as a local photo still uploading, are skipped,
            // and place items are left out.
            if (item.get(TYPE) != null && item.get("owner_id") != null && item.get("id") != null && !item.get(TYPE).equals(TYPE_PLACE)) {
                if (!ids.isEmpty()){
                    ids += ",";
                }

                ids += item.get(TYPE).toString() + item.get("owner_id").toString()
                        + "_" + item.get("id");
            }
        }
        return ids;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holds the views of one item_attachment_upload row, looked up once when the row is created.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView imageView1;
        public final TextView titleTV;
        public final RelativeLayout progressBarRL;
        public final ImageView removeIV;
        public final ImageView videoPlayIV;
        public final RelativeLayout videoPanelRL;

        public SimpleViewHolder(View view) {
            super(view);

            imageView1 = (ImageView) view.findViewById(R.id.imageView1);
            videoPlayIV = (ImageView) view.findViewById(R.id.videoPlayIV);
            videoPanelRL = (RelativeLayout) view.findViewById(R.id.videoPanelRL);
            titleTV = (TextView) view.findViewById(R.id.titleTV);
            removeIV = (ImageView) view.findViewById(R.id.removeIV);
            progressBarRL = (RelativeLayout) view.findViewById(R.id.progressBarRL);

            // The whole row is clickable, not only the image.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the holder's current adapter position to the static listener, so a listener
            // must be set before any row is tapped.
            clickListener.onItemClick(getAdapterPosition(), v);
        }

    }

    /**
     * Writes the static field, so the listener applies to every adapter instance at once.
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        HorizontalAttachmentsAdapter.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }

    /**
     * Posts one local file to the given upload URL with a new AsyncHttpClient per call; the
     * handler gets the server's JSON answer or the failure.
     */
    public static void uploadImageToVk(String url, String path, AsyncHttpResponseHandler responseHandler) {
        File fileToUpload = new File(path);
        RequestParams requestParams = new RequestParams();
        try {
            // The file goes out as the multipart field "photo", the name the save step later reads
            // back from the answer.
            requestParams.put("photo", fileToUpload);
        } catch (FileNotFoundException e) {
        }

        // The handler is made on a worker thread without a Looper, so loopj must call it on its
        // own pool thread (it refuses such a handler otherwise)
        responseHandler.setUsePoolThread(true);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, requestParams, responseHandler);
    }
}
