/*
 * Fetches a list through the VK SDK's audio.get method with a count of 6000 and shows the returned
 * items as a vertical list of checkable rows built with the music adapter. The request starts in
 * onCreate and finishes asynchronously. Only its success callback creates the adapter and binds it
 * to the inherited recyclerView. getSelected later hands the checked maps to the base attachments
 * screen.
 */
package com.talbera.ktoreadom.view.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.view.activity.base.BaseAttachmentsActivity;
import com.talbera.ktoreadom.view.adapter.AttachmentsCheckedMusicAdapter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AttachmentsDocActivity extends BaseAttachmentsActivity {
    private AttachmentsCheckedMusicAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VKRequest request = new VKRequest("audio.get", VKParameters.from("count", 6000));
        request.setRequestListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse vkResponse) {
                super.onComplete(vkResponse);

                L.d("response = " + vkResponse.responseString);

                try {
                    Map<String,Object> mapResponse = JsonUtils.jsonToMap(vkResponse.json.getJSONObject("response"));
                    List<Map<String, Object>> items = (List<Map<String, Object>>) mapResponse.get("items");

                    // The adapter is created only here, so getSelected depends on a successful
                    // response having arrived first; after a JSONException the field stays null.
                    adapter = new AttachmentsCheckedMusicAdapter(getApplicationContext(), recyclerView);
                    for (Map<String, Object> map : items) map.put("TYPE", "audio");
                    adapter.addItems(items);

                    recyclerView.setAdapter(adapter);
                    LinearLayoutManager layoutManager= new LinearLayoutManager(getApplicationContext());
                    recyclerView.setLayoutManager(layoutManager);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // Failures are only logged, so the list stays empty and no adapter is created.
                L.d("error.apiError errorCode = " + error);
            }
        });

        request.start();
    }

    @Override
    protected List<Map<String, Object>> getSelected(){
        return adapter.getSelected();
    }
}
