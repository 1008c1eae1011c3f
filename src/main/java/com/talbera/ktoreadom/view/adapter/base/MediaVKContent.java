/*
 * Fills a post or message view from a VK API item map: author name and avatar, date, text and
 * attachments. Any part whose view the layout lacks is skipped. Callers bind the views once with
 * initBaseFields and then call setupFields for each item. setupFields resolves the author against
 * the response's profiles or groups, formats the Unix date, chooses the body or text field, and
 * rebuilds the attachments container. Attachments are sorted by type into a two-column photo grid
 * and vertical lists, each backed by its own adapter.
 */
package com.talbera.ktoreadom.view.adapter.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.linearlistview.LinearListView;
import com.makeramen.RoundedImageView;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.utils.DateHandler;
import com.talbera.ktoreadom.utils.PicassoCrutch;
import com.talbera.ktoreadom.utils.asymmetricgridviev.DemoItem;
import com.talbera.ktoreadom.view.adapter.PVkAudioAdapter;
import com.talbera.ktoreadom.view.adapter.PVkDocAdapter;
import com.talbera.ktoreadom.view.adapter.PVkNoteAdapter;
import com.talbera.ktoreadom.view.adapter.PVkPhotoAdapter;
import com.talbera.ktoreadom.view.adapter.PVkPollAnswerAdapter;
import com.talbera.ktoreadom.view.adapter.PVkVideoAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Общая часть записи и сообщения: автор, дата, текст и вложения (фото, видео, аудио,
 * документы и ссылки, заметки, опрос).
 */
public class MediaVKContent {

    /**
     * POST limits text to six lines; the other two types show it whole.
     */
    public enum ContentType {POST, FULL_SCREEN_POST, MESSAGES}

    public static class BaseViewHolder {
        public RoundedImageView avatarIV;
        public TextView nameTV;
        public TextView createDateTV;
        public TextView textTV;
        public LinearLayout attachmentsLL;
    }

    /**
     * Разметка может не содержать части полей (у сообщения нет автора и даты записи).
     */
    public void initBaseFields(BaseViewHolder holder, View view) {
        // findViewById returns null for ids the layout lacks, and setupFields checks each field
        // before using it.
        holder.avatarIV = view.findViewById(R.id.avatarIV);
        holder.nameTV = view.findViewById(R.id.nameTV);
        holder.createDateTV = view.findViewById(R.id.createDateTV);
        holder.textTV = view.findViewById(R.id.textTV);
        holder.attachmentsLL = view.findViewById(R.id.attachmentsLL);
    }

    /**
     * response - ответ wall.get с profiles и groups для авторов; для сообщений null.
     */
    public void setupFields(Activity act, Map<String, Object> response, Map<String, Object> item,
                            BaseViewHolder holder, ContentType contentType) {
        // Author lookup needs both the response lists and a name view; messages pass null and skip
        // it.
        if (response != null && holder.nameTV != null) {
            setupAuthor(act, response, item, holder);
        }
        if (holder.createDateTV != null && item.get("date") != null) {
            try {
                // date holds seconds and Date wants milliseconds, so 1500000000 becomes
                // 1500000000000. A value that is not a Number, or that fails to format, leaves the
                // date text unchanged.
                holder.createDateTV.setText(DateHandler.getFullDateToJournal(DateHandler.convertDateToString(
                        new Date(((Number) item.get("date")).longValue() * 1000))));
            } catch (Exception ignored) {
            }
        }
        if (holder.textTV != null) {
            // У сообщения текст в body, у записи (и записи, пересланной в сообщении) в text
            Object text = item.get("body") != null ? item.get("body") : item.get("text");
            holder.textTV.setText(text == null ? "" : text.toString());
            // Blank text hides the view so no empty gap is left.
            holder.textTV.setVisibility(text == null || text.toString().isEmpty() ? View.GONE : View.VISIBLE);
            // В ленте длинный текст обрезается, на экране записи показывается целиком
            holder.textTV.setMaxLines(contentType == ContentType.POST ? 6 : Integer.MAX_VALUE);
        }
        if (holder.attachmentsLL != null) {
            // Each attachment is expected to be a map with a type key and a payload stored under a
            // key of that same name.
            setupAttachments(act, (List<Map<String, Object>>) item.get("attachments"), holder.attachmentsLL);
        }
    }

    private void setupAuthor(Activity act, Map<String, Object> response, Map<String, Object> item, BaseViewHolder holder) {
        // Messages and wall items keep the author under different keys; the first one present of
        // from_id, owner_id and source_id wins.
        Object fromId = item.get("from_id") != null ? item.get("from_id")
                : item.get("owner_id") != null ? item.get("owner_id") : item.get("source_id");
        if (fromId == null) return;
        int id = ((Number) fromId).intValue();
        // Positive ids are users and are looked up in profiles. Negative ids are communities,
        // looked up in groups by absolute value, so -51234 matches the group with id 51234.
        List<Map<String, Object>> authors = (List<Map<String, Object>>) response.get(id > 0 ? "profiles" : "groups");
        if (authors == null) return;
        for (Map<String, Object> author : authors) {
            if (((Number) author.get("id")).intValue() != Math.abs(id)) continue;
            // Users show their first and last name, communities their name.
            holder.nameTV.setText(id > 0 ? author.get("first_name") + " " + author.get("last_name")
                    : String.valueOf(author.get("name")));
            if (holder.avatarIV != null && author.get("photo_50") != null)
                PicassoCrutch.loadRoundedImage(act, author.get("photo_50").toString(), holder.avatarIV);
            return;
        }
    }

    private void setupAttachments(final Activity act, List<Map<String, Object>> attachments, LinearLayout attachmentsLL) {
        // Clears views left by an earlier call on the same holder, so attachments do not pile up.
        attachmentsLL.removeAllViews();
        if (attachments == null) return;
        final List<DemoItem> photos = new ArrayList<>();
        ArrayList<Map<String, Object>> videos = new ArrayList<>(), audios = new ArrayList<>(),
                docs = new ArrayList<>(), notes = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            String type = String.valueOf(attachment.get("type"));
            // Type photo keeps its data under photo, and so on; an entry without that payload is
            // skipped.
            Map<String, Object> media = (Map<String, Object>) attachment.get(type);
            if (media == null) continue;
            switch (type) {
                case "photo":
                    // This writes type and link into the attachment's own map, so the item passed
                    // in is changed. The click handler below reads link.
                    media.put("type", "photo");
                    media.put("link", biggestPhoto(media));
                    photos.add(new DemoItem(1, 1, media));
                    break;
                case "video":
                    videos.add(media);
                    break;
                case "audio":
                    audios.add(media);
                    break;
                case "doc":
                // Links share the document list and PVkDocAdapter.
                case "link":
                    docs.add(media);
                    break;
                case "note":
                    notes.add(media);
                    break;
                case "poll":
                    // A poll is added to the container at once, while the other types wait until
                    // the loop ends. So a poll's question and answers always come before any
                    // photos or lists. Unknown types are ignored.
                    TextView questionTV = new TextView(act);
                    questionTV.setText(String.valueOf(media.get("question")));
                    attachmentsLL.addView(questionTV);
                    addList(act, attachmentsLL, new PVkPollAnswerAdapter(act, (ArrayList<Map<String, Object>>) media.get("answers")));
                    break;
            }
        }
        if (!photos.isEmpty()) {
            RecyclerView photosRV = new RecyclerView(act);
            // The span lookup below returns each item's getColumnSpan against these two columns.
            // With three photos, the first takes both columns and the other two share the next
            // row.
            GridLayoutManager layoutManager = new GridLayoutManager(act, 2);
            // Нечётное число фото: первое занимает всю ширину
            if (photos.size() % 2 == 1) photos.set(0, new DemoItem(2, 1, photos.get(0).getPhotoInfo()));
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return photos.get(position).getColumnSpan();
                }
            });
            photosRV.setLayoutManager(layoutManager);
            photosRV.setAdapter(new PVkPhotoAdapter(act, photos, new PVkPhotoAdapter.OnItemClickListener() {
                @Override
                public void clickItem(Integer i, Boolean isVideo) {
                    // Opens the tapped photo's link, set above from its largest size, with
                    // ACTION_VIEW.
                    act.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(photos.get(i).getPhotoInfo().get("link").toString())));
                }
            }));
            attachmentsLL.addView(photosRV);
        }
        if (!videos.isEmpty()) {
            PVkVideoAdapter videoAdapter = new PVkVideoAdapter(act, videos);
            // Video items are sized to the full screen width in pixels.
            videoAdapter.setWidthItem(act.getResources().getDisplayMetrics().widthPixels);
            addList(act, attachmentsLL, videoAdapter);
        }
        // Each non-empty group becomes one vertical list, always in the order videos, audio,
        // documents and links, then notes.
        if (!audios.isEmpty()) addList(act, attachmentsLL, new PVkAudioAdapter(act, audios));
        if (!docs.isEmpty()) addList(act, attachmentsLL, new PVkDocAdapter(act, docs));
        if (!notes.isEmpty()) addList(act, attachmentsLL, new PVkNoteAdapter(act, notes));
    }

    private void addList(Activity act, LinearLayout attachmentsLL, android.widget.ListAdapter adapter) {
        LinearListView listView = new LinearListView(act);
        listView.setOrientation(LinearLayout.VERTICAL);
        listView.setAdapter(adapter);
        attachmentsLL.addView(listView);
    }

    private static String biggestPhoto(Map<String, Object> photo) {
        // Sizes are tried from largest down, and the first present is returned.
        for (String size : new String[]{"photo_807", "photo_604", "photo_130", "photo_75"}) {
            if (photo.get(size) != null) return photo.get(size).toString();
        }
        return "";
    }
}
