/*
 * Follows the chat screen's attachment sheet from each picker to the messages.send data that
 * VkApiStandIn records. setUp stores one JPEG in the device's MediaStore and opens ChatActivity.
 * Each test picks VK photos, phone photos, a camera shot, a document, a place or audio. It then
 * waits until the attachmentsTWV strip shows every item uploaded, sends, and reads the last
 * recorded message. Picker results are mostly handed back with receiveResult, so the chat's result
 * handling is what gets checked. The helpers share the chat and strip fields set before each test.
 */
package com.talbera.ktoreadom.utils.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.view.activity.AttachmentsAudioActivity;
import com.talbera.ktoreadom.view.activity.AttachmentsGalleryPhotoActivity;
import com.talbera.ktoreadom.view.activity.ChatActivity;
import com.talbera.ktoreadom.view.adapter.AttachmentsCheckedMusicAdapter;
import com.talbera.ktoreadom.view.adapter.HorizontalAttachmentsAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** What the chat's attachment sheet brings reaches messages.send. */
@RunWith(RobolectricTestRunner.class)
public class PickAttachmentsTest {

    private Application app;
    private ChatActivity chat;
    private RecyclerView strip;

    @Before
    public void setUp() throws IOException {
        app = Host.device();
        Host.signIn(VkApiStandIn.me());
        AppPreferences.setMyId(app, String.valueOf(VkApiStandIn.me()));
        // a photo in the phone's gallery, as the camera app leaves it
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_0001.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        // Inserting only registers the row; the query then asks which file path was assigned, and
        // write puts real JPEG bytes at that path.
        Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The cursor must be moved onto the single returned row before column 0 can be read.
            cursor.moveToFirst();
            write(new File(cursor.getString(0)));
        }
        // The chat is built after the photo exists, so its phone-photo list already contains it.
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("USER_ID", "1001")).setup().get();
        strip = chat.findViewById(R.id.attachmentsTWV);
    }

    @Test
    public void vkPhotoAndLocalPhotosSentInOneMessage() {
        chat.findViewById(R.id.attachBTN).performClick();
        chat.findViewById(R.id.photoLL).performClick();
        // The photo option starts the VK photo picker; replaying its intent into a real
        // AttachmentsGalleryPhotoActivity makes that screen's own result reach the chat.
        Intent pick = shadowOf(chat).getNextStartedActivity();
        AttachmentsGalleryPhotoActivity gallery = Robolectric.buildActivity(AttachmentsGalleryPhotoActivity.class, pick).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        Host.waitFor("the VK photos", () -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        shadowOf(gallery).clickMenuItem(R.id.done);
        // The picker's result code and intent are passed back the way the system would deliver
        // them.
        shadowOf(chat).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        chat.findViewById(R.id.attachBTN).performClick();
        tickGalleryPhotoAndDone();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // Registering an activity for ACTION_IMAGE_CAPTURE lets a lookup for the capture intent
        // succeed when the camera option is clicked.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chat.findViewById(R.id.cameraLL).performClick();
        // With no output URI, a capture result carries its thumbnail bitmap in the "data" extra,
        // so a small bitmap plays that part.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // Three items: the ticked VK photo, then the gallery photo and the camera shot, which both
        // need uploading.
        waitUploaded(3);
        send("Три фото");
        // The attachment list keeps the order in which the items were added.
        assertEquals("[\"photo1000_28\",\"photo1000_30\",\"photo1000_31\"]", last().optJSONArray("attachments").toString());
    }

    @Test
    public void sameGalleryPhotoCanBeSentAgain() {
        // The second round must attach, upload and send the same gallery photo again, so a sent
        // photo must not be kept as already attached.
        for (String text : new String[]{"Первый раз", "Второй раз"}) {
            chat.findViewById(R.id.attachBTN).performClick();
            tickGalleryPhotoAndDone();
            waitUploaded(1);
            send(text);
            assertEquals(1, last().optJSONArray("attachments").length());
        }
    }

    @Test
    public void phonePhotoUploadsAfterAFailedPostAndAgainAfterRemoval() {
        // Only the next upload request fails, so the first round's wait passes only if the photo
        // is uploaded again after the failure.
        VkApiStandIn.failNext("upload");
        for (int i = 0; i < 2; i++) {
            chat.findViewById(R.id.attachBTN).performClick();
            tickGalleryPhotoAndDone();
            waitUploaded(1);
            // The strip's item is clicked at the end of each round before the photo is picked
            // again.
            strip.getChildAt(0).performClick();
        }
    }

    @Test
    public void documentFromThePickerIsUploaded() throws IOException {
        chat.findViewById(R.id.docLL).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The file is written only after the picker intent is checked; the picker screen itself is
        // never run.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/ticket.pdf");
        write(file);
        // the picker answers with a content:// URI of its FileProvider
        Uri uri = FileProvider.getUriForFile(app, "com.talbera.ktoreadom.provider", file);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitUploaded(1);
        send("");
        // The newest entry in the recorded docs list is the one just uploaded, and its id builds
        // the expected attachment string.
        JSONObject doc = VkApiStandIn.data().optJSONArray("docs").optJSONObject(VkApiStandIn.data().optJSONArray("docs").length() - 1);
        assertEquals("[\"doc1000_" + doc.optInt("id") + "\"]", last().optJSONArray("attachments").toString());
        // The title and size must match the picked file's name and byte count.
        assertEquals("ticket.pdf " + file.length(), doc.optString("title") + " " + doc.optInt("size"));
    }

    @Test
    public void failedDocumentUploadClosesItsDialog() throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/ticket.pdf");
        write(file);
        Uri uri = FileProvider.getUriForFile(app, "com.talbera.ktoreadom.provider", file);
        // One round for each failing step: first the upload-server request, then the file upload
        // itself.
        for (String step : new String[]{"docs.getUploadServer", "upload"}) {
            VkApiStandIn.failNext(step);
            chat.findViewById(R.id.docLL).performClick();
            shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
            // The dialog is taken right after the result is handed back, while the upload is still
            // running.
            Dialog progress = ShadowDialog.getLatestDialog();
            // Each failure must close the progress dialog and show the failure toast.
            Host.waitFor("the dialog closed after " + step, () -> !progress.isShowing());
            assertEquals("Не удалось загрузить документ", ShadowToast.getTextOfLatestToast());
            // Resetting keeps the next round from passing on this round's toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void placeIsSentWithItsPosition() {
        chat.findViewById(R.id.placeLL).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, pick).setup().get();
        // The picker's form is the first child of its content view, and the form's last child is
        // clicked as the confirming control.
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(form.getChildCount() - 1).performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.waitFor("the place in the strip", () -> strip.getChildCount() == 1);
        assertEquals("Место", ((TextView) strip.getChildAt(0).findViewById(R.id.titleTV)).getText().toString());
        send("");
        // The sent geo must carry Host.LAT and Host.LONG; both are joined into one string so a
        // mismatch shows both values.
        assertEquals(Host.LAT + " " + Host.LONG, last().optJSONObject("geo").optDouble("lat") + " " + last().optJSONObject("geo").optDouble("long"));
    }

    @Test
    public void atMostTenAttachments() {
        // Six photos fit.
        pickVkPhotos(6);
        // Five more would make eleven, so the whole batch is refused with a toast and the count
        // stays at six.
        pickVkPhotos(5);
        assertEquals("Максимум 10 вложений", ShadowToast.getTextOfLatestToast());
        assertEquals(6, strip.getAdapter().getItemCount());
        // Four more bring the strip to exactly ten, the limit.
        pickVkPhotos(4);
        assertEquals(10, strip.getAdapter().getItemCount());
    }

    @Test
    public void audioTickStaysWithItsTrackWhenARowAboveGoes() {
        chat.findViewById(R.id.audioLL).performClick();
        AttachmentsAudioActivity audio = Robolectric.buildActivity(AttachmentsAudioActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        RecyclerView list = audio.findViewById(R.id.recyclerView);
        // The audio list shows three tracks.
        Host.waitFor("the tracks", () -> list.getChildCount() == 3);
        AttachmentsCheckedMusicAdapter tracks = (AttachmentsCheckedMusicAdapter) list.getAdapter();
        // Ticking the second row and then removing the first row above it checks that the tick
        // stays with its track.
        list.getChildAt(1).performClick();
        // Waiting for pending updates and animations lets the tick finish drawing before the
        // removal starts.
        Host.waitFor("the tick drawn", () -> !list.hasPendingAdapterUpdates() && !list.isAnimating());
        tracks.removeItem(0);
        // The selection must still be the same track, found by its data rather than its old
        // position.
        assertEquals("Искала", tracks.getSelected().get(0).get("title"));
        Host.waitFor("the row gone", () -> list.getChildCount() == 2);
        // The ticked track is now at position 0, and clicking it unticks it, leaving nothing
        // selected.
        list.getChildAt(0).performClick();
        assertEquals(0, tracks.getSelected().size());
    }

    /** What the VK photo picker returns for this many ticked photos. */
    private void pickVkPhotos(int count) {
        chat.findViewById(R.id.photoLL).performClick();
        ArrayList<Map<String, Object>> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> photo = new HashMap<>();
            photo.put("TYPE", "photo");
            photo.put("owner_id", 1000);
            // Ids start at 100 in every batch, yet atMostTenAttachments expects 6 + 4 = 10 items,
            // so equal ids from different batches are all kept.
            photo.put("id", 100 + i);
            photos.add(photo);
        }
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("ATTACHMENTS", (Serializable) photos));
    }

    private void tickGalleryPhotoAndDone() {
        RecyclerView phone = chat.findViewById(R.id.photosTWV);
        // Exactly one phone photo is expected: the one setUp stored.
        Host.waitFor("the phone's photos", () -> phone.getChildCount() == 1);
        phone.getChildAt(0).performClick();
        // attachDoneLL confirms the ticked phone photo.
        chat.findViewById(R.id.attachDoneLL).performClick();
    }

    /** Waits until the strip holds this many attachments, all uploaded and drawn without a spinner. */
    private void waitUploaded(int count) {
        Host.waitFor(count + " uploaded", () -> {
            String toSend = ((HorizontalAttachmentsAdapter) strip.getAdapter()).getAttachmentsToSend();
            // The split checks how many items there are. "".split(",") still gives one element, so
            // the isEmpty check keeps an empty result from matching a count of 1.
            if (toSend.split(",").length != count || toSend.isEmpty() || strip.getChildCount() != count) return false;
            for (int i = 0; i < count; i++) {
                // A visible progressBarRL means that item is still uploading.
                if (strip.getChildAt(i).findViewById(R.id.progressBarRL).getVisibility() == View.VISIBLE) return false;
            }
            return true;
        });
    }

    private void send(String text) {
        // The expected length is read before sending, so the wait ends on exactly one new message.
        int sent = VkApiStandIn.data().optJSONArray("messages").length() + 1;
        ((TextView) chat.findViewById(R.id.messageET)).setText(text);
        chat.findViewById(R.id.sendBTN).performClick();
        Host.waitFor("the message sent", () -> VkApiStandIn.data().optJSONArray("messages").length() == sent);
        // The body must match the typed text, including an empty one.
        assertEquals(text, last().optString("body"));
    }

    private static JSONObject last() {
        // Returns the most recently recorded messages.send call.
        return VkApiStandIn.data().optJSONArray("messages").optJSONObject(VkApiStandIn.data().optJSONArray("messages").length() - 1);
    }

    private static void write(File file) throws IOException {
        // Creates the Download or DCIM folders as needed before writing a small real JPEG.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
