/*
 * Loads the current user's audio list through the VK SDK's audio.get method, asking for up to 6000
 * entries, and shows it as a vertical list of checkable rows. onCreate starts the request, and its
 * listener does the rest: it converts the JSON response to maps, tags each item, fills a new
 * adapter and attaches it to the inherited recyclerView. getSelected then reads the checked items
 * back from that adapter for the base attachments screen.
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

public class AttachmentsAudioActivity extends BaseAttachmentsActivity {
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
                    // The payload sits under the response key. jsonToMap turns it into nested maps
                    // and lists, and items is cast on the assumption that it holds one map per
                    // track.
                    Map<String,Object> mapResponse = JsonUtils.jsonToMap(vkResponse.json.getJSONObject("response"));
                    List<Map<String, Object>> items = (List<Map<String, Object>>) mapResponse.get("items");

                    adapter = new AttachmentsCheckedMusicAdapter(getApplicationContext(), recyclerView);
                    // Each map gets TYPE set to audio so that selected entries carry their kind
                    // with them.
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
