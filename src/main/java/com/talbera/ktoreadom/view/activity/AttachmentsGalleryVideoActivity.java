/*
 * Lists the current user's videos from the VK SDK's video.get method, at most 200 per request, in
 * a two-column grid of checkable tiles. The request is started in onCreate. Its success callback
 * converts the JSON response to maps, marks them with TYPE video, and reuses the photo adapter
 * with the screen width and column count before binding it and a grid layout to the inherited
 * recyclerView. getSelected returns the checked entries afterwards.
 */
package com.talbera.ktoreadom.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;

import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.view.activity.base.BaseAttachmentsActivity;
import com.talbera.ktoreadom.view.adapter.AttachmentsCheckedPhotoAdapter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AttachmentsGalleryVideoActivity extends BaseAttachmentsActivity {

    private AttachmentsCheckedPhotoAdapter attachmentsCheckedPhotoAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one page is requested, with no offset, so a user with more than 200 videos sees
        // only the first 200 that the server returns.
        VKRequest request = new VKRequest("video.get", VKParameters.from("count", 200));

        request.setRequestListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse vkResponse) {
                super.onComplete(vkResponse);

                try {
                    Map<String,Object> mapResponse = JsonUtils.jsonToMap(vkResponse.json.getJSONObject("response"));
                    List<Map<String, Object>> items = (List<Map<String, Object>>) mapResponse.get("items");

                    attachmentsCheckedPhotoAdapter = new AttachmentsCheckedPhotoAdapter(getApplicationContext(), recyclerView);
                    // The TYPE tag records that these maps are videos, because the adapter is the
                    // same class that is used for photos.
                    for (Map<String, Object> map : items) map.put("TYPE", "video");
                    attachmentsCheckedPhotoAdapter.addItems(items);

                    WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();

                    attachmentsCheckedPhotoAdapter.setWidthScreen(display.getWidth());
                    attachmentsCheckedPhotoAdapter.setNumColumns(2);
                    recyclerView.setAdapter(attachmentsCheckedPhotoAdapter);

                    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),2/*number of columns*/);
                    recyclerView.setLayoutManager(layoutManager);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // Errors are only logged with their code, message and reason, and the grid stays
                // empty.
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
            }
        });

        request.start();
    }





    @Override
    protected List<Map<String, Object>> getSelected(){
        // This depends on onComplete having assigned the adapter first.
        return attachmentsCheckedPhotoAdapter.getSelected();
    }



}
