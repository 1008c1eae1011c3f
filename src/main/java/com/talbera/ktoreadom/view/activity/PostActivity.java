package com.talbera.ktoreadom.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.adapter.AllCommentsAdapter;
import com.talbera.ktoreadom.view.adapter.PostsAdapter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Запись POST_ID ("owner_post") и комментарии к ней; внизу поле для нового комментария.
 */
public class PostActivity extends BaseActivity {

    private String ownerId, postId;
    private ListView commentsLV;
    private AllCommentsAdapter commentsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeUpBack();
        setTitle("Запись");
        initProgressBar();

        String[] ids = getIntent().getStringExtra("POST_ID").split("_");
        ownerId = ids[0];
        postId = ids[1];
        commentsLV = (ListView) findViewById(R.id.commentsLV);
        findViewById(R.id.sendBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });

        VKRequest request = new VKRequest("wall.getById", VKParameters.from(
                "posts", getIntent().getStringExtra("POST_ID"), "extended", 1));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    PostsAdapter postsAdapter = new PostsAdapter(getActivity(),
                            JsonUtils.jsonToMap(response.json.getJSONObject("response")), true);
                    commentsLV.addHeaderView(postsAdapter.getView(0, null, commentsLV));
                    loadComments();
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

    private void loadComments() {
        VKRequest request = new VKRequest("wall.getComments", VKParameters.from(
                "owner_id", ownerId, "post_id", postId, "extended", 1, "count", 100));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Map<String, Object> result = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    List<Map<String, Object>> comments = (List<Map<String, Object>>) result.get("items");
                    // Авторы приходят отдельно: переносим имя, фото и онлайн в каждый комментарий
                    Map<String, Map<String, Object>> authors = new HashMap<>();
                    for (Map<String, Object> profile : (List<Map<String, Object>>) result.get("profiles"))
                        authors.put(profile.get("id").toString(), profile);
                    for (Map<String, Object> group : (List<Map<String, Object>>) result.get("groups")) {
                        group.put("first_name", group.get("name"));
                        group.put("last_name", "");
                        authors.put("-" + group.get("id"), group);
                    }
                    for (Map<String, Object> comment : comments) {
                        Map<String, Object> author = authors.get(comment.get("from_id").toString());
                        if (author == null) continue;
                        for (String key : new String[]{"first_name", "last_name", "photo_50", "online"})
                            comment.put(key, author.get(key));
                    }
                    commentsAdapter = new AllCommentsAdapter(getActivity(), comments);
                    commentsLV.setAdapter(commentsAdapter);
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

    private void addComment() {
        final EditText commentET = (EditText) findViewById(R.id.commentET);
        final String text = commentET.getText().toString().trim();
        if (text.isEmpty() || commentsAdapter == null) return;
        VKRequest request = new VKRequest("wall.addComment", VKParameters.from(
                "owner_id", ownerId, "post_id", postId, "text", text));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                commentET.setText("");
                loadComments();
            }

            @Override
            public void onError(VKError error) {
                L.d("error = " + error);
            }
        });
        request.start();
    }
}
