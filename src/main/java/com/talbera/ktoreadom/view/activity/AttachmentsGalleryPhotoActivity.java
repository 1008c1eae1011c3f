/*
 * Shows the photos of the user whose id arrives in the USER_ID intent extra as a two-column grid
 * of checkable tiles. onCreate builds a VKScript program and sends it through the execute method.
 * The success callback converts the result to maps, tags them as photos, sizes the adapter from
 * the screen width and binds it with a matching GridLayoutManager. getSelected then returns the
 * checked photos to the base attachments screen.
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

public class AttachmentsGalleryPhotoActivity extends BaseAttachmentsActivity {

    private AttachmentsCheckedPhotoAdapter attachmentsCheckedPhotoAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The script pages photos.getAll on the server in a single execute call. It makes 25
        // passes of 200 items, and each pass starts at its pass number times count: pass 0 reads
        // items 0 to 199, pass 3 starts at 600 and the last pass starts at 4800, which gives at
        // most 5000 photos. totalCountPhotos comes from the first pass's count, and the result
        // object reports it next to currentPhotosCount and the merged items. The id is
        // concatenated into the script text as it stands.
        String code = "var userId = "+getIntent().getStringExtra("USER_ID")+";\n" +
                "var count = 200;\n" +
                "\n" +
                "var executeCycleCount = 0;\n" +
                "var totalCountPhotos = 0;\n" +
                "var finalAllPhotos = [];\n" +
                "\n" +
                "while (executeCycleCount<25){\n" +
                "\n" +
                "var request = API.photos.getAll({\n" +
                "\"owner_id\":userId,\n" +
                "\"count\":count,\n" +
                "\"extended\":1,\n" +
                "\"offset\":executeCycleCount*count\n" +
                "});\n" +
                "\n" +
                "\n" +
                "if (executeCycleCount==0) totalCountPhotos = request.count;\n" +
                "\n" +
                "var allPhotos = request.items;\n" +
                "finalAllPhotos = finalAllPhotos + allPhotos;\n" +
                "\n" +
                "executeCycleCount = executeCycleCount+1;\n" +
                "}\n" +
                "\n" +
                "//FinalReturn;\n" +
                "var finalReturn = [];\n" +
                "\n" +
                "if (finalAllPhotos.length ==0) finalAllPhotos = [];\n" +
                "\n" +
                "finalReturn.allPhotosCount = totalCountPhotos;\n" +
                "finalReturn.currentPhotosCount = finalAllPhotos.length;\n" +
                "finalReturn.items = finalAllPhotos;\n" +
                "\n" +
                "return finalReturn;";

        L.d("code = " + code);

        VKRequest request = new VKRequest("execute", VKParameters.from("code", code));

        request.setRequestListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse vkResponse) {
                super.onComplete(vkResponse);

                try {
                    // Only the items list of the returned object is used here; allPhotosCount and
                    // currentPhotosCount are ignored.
                    Map<String,Object> mapResponse = JsonUtils.jsonToMap(vkResponse.json.getJSONObject("response"));
                    List<Map<String, Object>> items = (List<Map<String, Object>>) mapResponse.get("items");

                    attachmentsCheckedPhotoAdapter = new AttachmentsCheckedPhotoAdapter(getApplicationContext(), recyclerView);
                    for (Map<String, Object> map : items) map.put("TYPE", "photo");
                    attachmentsCheckedPhotoAdapter.addItems(items);

                    WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();

                    // The adapter sizes its tiles from the display width in pixels and the column
                    // count. The value 2 is repeated in the GridLayoutManager span below, and both
                    // must change together.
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
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
            }
        });

        request.start();
    }





    @Override
    protected List<Map<String, Object>> getSelected(){
        // This is valid only after a successful response, because the adapter is assigned only in
        // onComplete.
        return attachmentsCheckedPhotoAdapter.getSelected();
    }



}
