/*
 * Runs an attachment picker in the host activity's bottom sheet. The constructor finds its views
 * by id, fills a strip of selectable local photos and wires buttons to a camera, gallery, video,
 * audio, file, place or contact picker, each launched with a request code, so the activity must
 * pass its results on to onActivityResult. Most results become maps keyed by "TYPE" that join the
 * pending list newAttachments under a cap of 10; clickDone then moves that list, with any selected
 * local photos, into the attachments strip and collapses the sheet. Documents are first uploaded
 * through the VK docs API.
 */
package com.talbera.ktoreadom.utils.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.Define;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.utils.image.BitmapManager;
import com.talbera.ktoreadom.view.activity.AttachmentsAudioActivity;
import com.talbera.ktoreadom.view.activity.AttachmentsGalleryPhotoActivity;
import com.talbera.ktoreadom.view.activity.AttachmentsGalleryVideoActivity;
import com.talbera.ktoreadom.view.adapter.AttachmentsCheckedPhotoAdapter;
import com.talbera.ktoreadom.view.adapter.HorizontalAttachmentsAdapter;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.vk.sdk.VKSdk;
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

import me.drakeet.materialdialog.MaterialDialog;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PickAttachments {
    /**
     * Same value as Activity.RESULT_OK, which every result check compares against.
     */
    public static final int RESULT_OK = -1;
    /**
     * Static, so every instance sees the flag given to the most recent constructor call.
     */
    public static Boolean isTypePost = false;
    private final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Shared by the photo, video and audio pickers, which all answer with an "ATTACHMENTS" list,
     * so one branch of onActivityResult handles all three.
     */
    private final int REQUEST_CODE_PHOTO = 2;
    private final int REQUEST_CODE_DOCUMENT = 3;
    private final int REQUEST_PLACE = 4;
    private final int REQUEST_CONTACT = 5;
    /**
     * Items picked but not yet shown in the strip. They count against the 10-item cap together
     * with the strip, and clickDone swaps in a new list after handing this one over instead of
     * clearing it.
     */
    private List<Map<String, Object>> newAttachments = new ArrayList<>();
    private Activity act;
    private RecyclerView attachmentsTWV, photosTWV;
    private HorizontalAttachmentsAdapter attachmentsAdapter;
    private AttachmentsCheckedPhotoAdapter photoAttachAdapter;
    private BottomSheetBehavior<View> behavior;
    private EditText messageET;
    /**
     * Null until a place is picked and again after clearAttachToMessagePlace; read only through
     * getAttachToMessagePlace.
     */
    private LatLng attachToMessagePlace;

    public PickAttachments(Activity _act, Boolean isTypePost) {
        PickAttachments.isTypePost = isTypePost;
        this.act = _act;
        attachmentsTWV = (RecyclerView) act.findViewById(R.id.attachmentsTWV);
        photosTWV = (RecyclerView) act.findViewById(R.id.photosTWV);
        // Returning true lets change animations rebind the same ViewHolder, so toggling a photo's
        // selection redraws it in place instead of cross-fading two copies.
        photosTWV.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        });
        // Must run after photosTWV is found, as it sets that view's adapter, and before any
        // clickDone, which reads photoAttachAdapter.
        getAllLocalPhotosForAttachments();
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) act.findViewById(R.id.rootCL);
        // BottomSheetBehavior.from needs a direct child of a CoordinatorLayout that has the
        // behavior set, which is why the sheet is looked up inside rootCL.
        behavior = BottomSheetBehavior.from(coordinatorLayout.findViewById(R.id.bottom_sheet));
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        // A peek height of 0 together with the collapsed state hides the sheet entirely until
        // toggleState expands it.
        behavior.setPeekHeight(0);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        attachmentsAdapter = new HorizontalAttachmentsAdapter(act, attachmentsTWV);
        attachmentsTWV.setAdapter(attachmentsAdapter);
        attachmentsAdapter.setOnItemClickListener(new HorizontalAttachmentsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Removing a strip item frees a place under the cap, since the cap counts the
                // strip's items.
                attachmentsAdapter.removeItem(position);
            }
        });

        messageET = (EditText) act.findViewById(R.id.messageET);
        LinearLayout attachDoneLL = (LinearLayout) act.findViewById(R.id.attachDoneLL);
        attachDoneLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickDone();
            }
        });
        LinearLayout cameraLL = (LinearLayout) act.findViewById(R.id.cameraLL);
        cameraLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchTakePictureIntent();
            }
        });
        LinearLayout photoLL = (LinearLayout) act.findViewById(R.id.photoLL);
        photoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AttachmentsGalleryPhotoActivity.class);
                // The gallery screen gets the current user's id from AppPreferences.
                intent.putExtra("USER_ID", AppPreferences.getMyId(act));
                act.startActivityForResult(intent, REQUEST_CODE_PHOTO);
            }
        });
        LinearLayout videoLL = (LinearLayout) act.findViewById(R.id.videoLL);
        videoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AttachmentsGalleryVideoActivity.class);
                act.startActivityForResult(intent, REQUEST_CODE_PHOTO);
            }
        });
        LinearLayout audioLL = (LinearLayout) act.findViewById(R.id.audioLL);
        audioLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AttachmentsAudioActivity.class);
                act.startActivityForResult(intent, REQUEST_CODE_PHOTO);
            }
        });
        LinearLayout docLL = (LinearLayout) act.findViewById(R.id.docLL);
        docLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runPickDocument();
            }
        });
        LinearLayout placeLL = (LinearLayout) act.findViewById(R.id.placeLL);
        placeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                // If Play services is missing or needs repair, the stack trace is printed and no
                // picker opens.
                try {
                    act.startActivityForResult(builder.build(getActivity()), REQUEST_PLACE);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });
        LinearLayout contactLL = (LinearLayout) act.findViewById(R.id.contactLL);
        contactLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickContact();
            }
        });
    }

    private void pickContact() {
        // Picking from the phone-number table makes the returned URI point at one number row,
        // which carries both NUMBER and DISPLAY_NAME.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        act.startActivityForResult(pickContactIntent, REQUEST_CONTACT);
    }

    /**
     * Appends the contact to the message text instead of queuing an attachment. For a row named
     * "Office" with number "555", "\nOffice: 555" is appended. Any exception, such as a null
     * result or an empty cursor, is printed and leaves the text untouched, as the append is the
     * last step.
     */
    private void contactPicked(Intent data) {
        try {
            Uri uri = data.getData();
            Cursor cursor = act.getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String number = cursor.getString(column);
            String name = cursor.getString(nameColumn);
            cursor.close();
            messageET.getText().append("\n" + name + ": " + number);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runPickDocument() {
        // The picker may choose only files, cannot create folders and opens at the external
        // storage root.
        final Intent intent = new Intent(getActivity(), FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
        intent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment
                .getExternalStorageDirectory().getPath());
        act.startActivityForResult(intent, REQUEST_CODE_DOCUMENT);
    }

    /**
     * Commits the currently selected gallery photos first, then hands all pending attachments to
     * the strip on the UI thread.
     */
    private void clickDone() {
        // The gallery selection goes through the same all-or-nothing cap as any batch, so a result
        // that arrives while photos are selected also commits those photos.
        addAttachments(photoAttachAdapter.getSelected());
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                attachmentsAdapter.addItems(newAttachments);
                // A new list rather than clear(), so the list just handed to the strip is not
                // emptied afterwards.
                newAttachments = new ArrayList<>();
                // Clearing the selection keeps the same photos from being added again on the next
                // clickDone.
                photoAttachAdapter.setAllUnselected();
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity is null when no app handles image capture; the tap then does nothing
        // instead of startActivityForResult throwing ActivityNotFoundException.
        if (takePictureIntent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Each branch needs both its request code and RESULT_OK, so cancelled pickers and unrelated
     * codes pass through without effect.
     */
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Without an output URI the camera returns only a small Bitmap under the "data" extra;
            // BitmapManager saves it and the map keeps its path.
            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
            String path = BitmapManager.storeImage(imageBitmap);
            Map<String, Object> image = new HashMap<>();
            image.put("IMAGE", path);
            image.put("TYPE", "photo");
            addAttachment(image);
            // The camera photo is already pending here, so it counts toward the cap when clickDone
            // adds the selected gallery photos.
            clickDone();
        }

        if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK) {
            // The photo, video and audio screens return their picks as a serializable list of maps
            // under "ATTACHMENTS"; the cast is unchecked.
            List<Map<String, Object>> attachArray = (List<Map<String, Object>>) data.getSerializableExtra("ATTACHMENTS");
            addAttachments(attachArray);
            clickDone();
        }

        if (requestCode == REQUEST_CODE_DOCUMENT && resultCode == RESULT_OK) {
            L.d("REQUEST_CODE_DOCUMENT = " + data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            // The flag is read from the result; when it is false the single pick arrives as
            // data.getData().
            boolean multiple = data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            if (multiple) {
                // From Jelly Bean on, multiple picks come as ClipData URIs; before that, as path
                // strings under EXTRA_PATHS that are parsed into URIs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item itemAt = clipData.getItemAt(i);
                            // Each document gets its own dialog and upload, started one after
                            // another without waiting for the previous one.
                            addDocument(itemAt.getUri());
                        }
                    }
                } else {
                    ArrayList<String> paths = data.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);

                    if (paths != null) {
                        for (String path : paths) {
                            addDocument(Uri.parse(path));
                        }
                    }
                }
            } else {
                addDocument(data.getData());
            }
        }

        if (requestCode == REQUEST_PLACE && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(data, act);
            // Only the coordinates are kept here; the strip entry queued below carries just the
            // TYPE_PLACE marker.
            attachToMessagePlace = place.getLatLng();
            // The strip is asked to drop its place entry before the new one is queued.
            attachmentsAdapter.clearGeoPlaceItem();
            Map<String, Object> placeAttachment = new HashMap<>();
            placeAttachment.put("TYPE", "TYPE_PLACE");
            addAttachment(placeAttachment);
            clickDone();
        }

        if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK) {
            contactPicked(data);
            // clickDone runs even though nothing was queued, which still commits selected photos
            // and collapses the sheet.
            clickDone();
        }
    }

    /**
     * Upload takes three steps. docs.getUploadServer supplies upload_url. The file behind the
     * picker's URI is then POSTed there. Finally docs.save turns the returned "file" value into
     * a document, titled with the last path segment. The first element of the docs.save response
     * becomes the attachment.
     */
    private void addDocument(final Uri path) {
        View promptsView = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_prorgess_bar, null);
        final MaterialDialog mMaterialDialog = new MaterialDialog(getActivity());
        // The OK button only shows a toast, so the dialog stays open until docs.save succeeds or
        // a step of the upload fails.
        mMaterialDialog.setView(promptsView)
                .setPositiveButton("ОК", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast.makeText(act, "Дождитесь окончания загрузки.", Toast.LENGTH_LONG).show();
                    }
                });
        mMaterialDialog.show();
        L.d("addDocument");
        // First step: asks VK for an upload_url.
        final VKRequest request = new VKRequest("docs.getUploadServer");
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                // The rest of the chain, from resolving the file to starting the upload, runs on a
                // new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        L.d("VKResponse response = " + response.responseString);
                        try {
                            // The file picker returns content:// URIs of its FileProvider, which its
                            // Utils turns back into the file.
                            final String filePath = Utils.getFileForUri(path).getPath();
                            // A missing "response" or "upload_url" throws JSONException, which the
                            // outer catch only prints.
                            uploadDocumentToVk(response.json.getJSONObject("response").getString("upload_url"), filePath, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] _response) {
                                    L.d("uploadImageToVk var1 = " + response);
                                    try {
                                        // The upload server answers with JSON whose "file" string
                                        // is passed on to docs.save.
                                        String result = new String(_response);
                                        JSONObject jsonObject = new JSONObject(result);
                                        // The title is the URI's last path segment, so a URI
                                        // ending in "/report.pdf" gives "report.pdf". This local
                                        // request shadows the outer one, so the retry below
                                        // repeats docs.save.
                                        final VKRequest request = new VKRequest("docs.save", VKParameters.from("file", jsonObject.getString("file"), "title", path.getLastPathSegment()));
                                        request.setRequestListener(new VKRequest.VKRequestListener() {
                                            @Override
                                            public void onComplete(final VKResponse response) {
                                                super.onComplete(response);
                                                // On the UI thread, where clickDone replaces the pending list, so
                                                // several uploads at once lose no document.
                                                act.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        L.d("VKResponse response = " + response.responseString);
                                                        try {
                                                            // Only the first saved document is used; it is
                                                            // marked "doc" and given the local path and name for
                                                            // the strip.
                                                            Map<String, Object> document = JsonUtils.toMap(response.json.getJSONArray("response").getJSONObject(0));
                                                            document.put("TYPE", "doc");
                                                            document.put("DOC_PATH", filePath);
                                                            document.put("DOC_NAME", path.getLastPathSegment());
                                                            addAttachment(document);
                                                            clickDone();
                                                            // The dialog closes only here, after the document
                                                            // has been queued.
                                                            mMaterialDialog.dismiss();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(final VKError error) {
                                                L.d("error.apiError = " + error.apiError);
                                                try {
                                                    // Code 6 retries the same docs.save a second later
                                                    // and keeps the dialog open; any other error closes
                                                    // it with the failure toast.
                                                    if (error.apiError != null && error.apiError.errorCode == 6) {
                                                        // Too many requests in a second
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                request.repeat();
                                                            }
                                                        }, 1000);
                                                    } else {
                                                        showDocumentFailed(mMaterialDialog);
                                                    }
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                        request.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Any failure while parsing the upload answer or building
                                        // docs.save closes the dialog with the failure toast.
                                        showDocumentFailed(mMaterialDialog);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                                    // A failed HTTP upload ends the chain the same way.
                                    showDocumentFailed(mMaterialDialog);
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
                L.d("error.apiError = " + error.apiError);
                // Code 15 starts a VK login with Define.SCOPE and gives up this upload, so the
                // document must be picked again after logging in.
                if (error.apiError != null && error.apiError.errorCode == 15) {
                    VKSdk.login(getActivity(), Define.SCOPE);
                    showDocumentFailed(mMaterialDialog);
                } else {
                    try {
                        // Code 6 repeats docs.getUploadServer a second later; anything else closes
                        // the dialog with the failure toast.
                        if (error.apiError != null && error.apiError.errorCode == 6) {
                            // Too many requests in a second
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    request.repeat();
                                }
                            }, 1000);
                        } else {
                            showDocumentFailed(mMaterialDialog);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
        // Returns at once; everything after this happens in the listener.
        request.start();
    }


    /**
     * The batch is accepted all or nothing. Together with the items already in the strip and
     * those pending, at most 10 attachments are allowed. For example, 3 in the strip plus 7
     * selected makes 10 and is accepted; 3 plus 8 is rejected as a whole.
     */
    private void addAttachments(List<Map<String, Object>> attachArray) {
        if ((attachmentsAdapter.getItemCount() + newAttachments.size() + attachArray.size()) <= 10) {
            for (Map<String, Object> attach : attachArray) {
                // Since the sum was already checked, each single check in addAttachment passes:
                // with 3 in the strip and 7 selected, the count seen goes 3, 4 up to 9, each below
                // 10.
                addAttachment(attach);
            }
        } else {
            showLimitToast();
        }
    }

    /**
     * Like the batch check, this accepts items until the strip and the pending ones make 10.
     */
    private void addAttachment(Map<String, Object> attach) {
        L.d("addAttachment = " + attach);
        // Strict <, because the item adds one: with 9 in the strip and none pending, 9 < 10
        // accepts a tenth, and a later item sees 10 and is refused.
        if (attachmentsAdapter.getItemCount() + newAttachments.size() < 10) {
            newAttachments.add(attach);
        } else {
            showLimitToast();
        }
    }

    /**
     * Shows the toast on the UI thread, as a Toast can't be shown from a worker thread.
     */
    private void showLimitToast() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(act, "Максимум 10 вложений", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Closes the upload's progress dialog and tells that the document was not attached. The upload
     * reports its failure on loopj's pool thread, so this runs on the UI thread.
     */
    private void showDocumentFailed(final MaterialDialog dialog) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(act, "Не удалось загрузить документ", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getAllLocalPhotosForAttachments() {
        List<Map<String, Object>> images = new ArrayList<>();

        Uri uri;
        Cursor cursor;
        int columnIndexData, columnIndexFolderName;

        String absolutePathOfImage;
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Asks for each image's file path and folder name; only the path goes into the maps.
        String[] projection = {MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // No sort order is given, so rows come in the provider's default order, which is reversed
        // below.
        cursor = getActivity().getContentResolver().query(uri, projection, null,
                null, null);

        // getColumnIndexOrThrow raises IllegalArgumentException when a column is absent.
        columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        columnIndexFolderName = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()) {
            absolutePathOfImage = cursor.getString(columnIndexData);
            Map<String, Object> image = new HashMap<>();
            image.put("IMAGE", absolutePathOfImage);
            image.put("TYPE", "photo");
            images.add(image);
        }
        cursor.close();

        Collections.reverse(images);
        // photoAttachAdapter is created here, so clickDone relies on the constructor having
        // reached this call.
        photoAttachAdapter = new AttachmentsCheckedPhotoAdapter(act, photosTWV);
        photoAttachAdapter.addItems(images);
        photosTWV.setAdapter(photoAttachAdapter);
    }

    private Activity getActivity() {
        return act;
    }

    public String getAttachmentsToSend() {
        // The strip builds the string to send; this class only forwards it.
        return attachmentsAdapter.getAttachmentsToSend();
    }

    public void clearAll() {
        // Clears only the strip; the place coordinates stay until clearAttachToMessagePlace.
        attachmentsAdapter.clearAll();
    }

    public void toggleState() {
        // Any state other than expanded, including dragging or settling, leads to expanding.
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public LatLng getAttachToMessagePlace() {
        return attachToMessagePlace;
    }

    public void clearAttachToMessagePlace() {
        attachToMessagePlace = null;
    }

    public void setCollapsed() {
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Static and stateless: POSTs the file as the "file" part of a multipart request to uploadUrl
     * and reports through responseHandler.
     */
    public static void uploadDocumentToVk(String uploadUrl, String filePath, AsyncHttpResponseHandler responseHandler) {
        File file = new File(filePath);
        RequestParams params = new RequestParams();
        try {
            params.put("file", file);
        } catch (FileNotFoundException e) {
        }
        // The handler is made on a worker thread without a Looper, so loopj must call it on its
        // own pool thread (it refuses such a handler otherwise)
        responseHandler.setUsePoolThread(true);
        AsyncHttpClient client = new AsyncHttpClient();
        // Returns at once; the outcome reaches responseHandler asynchronously.
        client.post(uploadUrl, params, responseHandler);
    }
}
