package com.talbera.ktoreadom.view.activity;

import android.os.Bundle;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.adapter.GalleryAdapter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Фотографии пользователя USER_ID сеткой в три колонки.
 */
public class GalleryActivity extends BaseActivity {

    private static final int NUM_COLUMNS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeUpBack();
        setTitle("Фотографии");
        initProgressBar();

        VKRequest request = new VKRequest("photos.getAll", VKParameters.from(
                "owner_id", getIntent().getStringExtra("USER_ID"), "count", 200));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Map<String, Object> result = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    List<String> urls = new ArrayList<>();
                    for (Map<String, Object> photo : (List<Map<String, Object>>) result.get("items")) {
                        Object url = photo.get("photo_604") != null ? photo.get("photo_604") : photo.get("photo_130");
                        urls.add(url == null ? null : url.toString());
                    }
                    GalleryAdapter adapter = new GalleryAdapter(getActivity(), urls);
                    adapter.setWidthScreen(getResources().getDisplayMetrics().widthPixels);
                    adapter.setNumColumns(NUM_COLUMNS);
                    GridView galleryGV = (GridView) findViewById(R.id.galleryGV);
                    galleryGV.setNumColumns(NUM_COLUMNS);
                    galleryGV.setAdapter(adapter);
                    contentLoaded();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error = " + error);
            }
        });
        request.start();
    }
}
