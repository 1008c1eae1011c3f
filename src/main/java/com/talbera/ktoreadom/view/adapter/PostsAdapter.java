/*
 * Shows a list of social-network wall posts, each decoded as a map of API fields, and lets the
 * user act on them. getView fills a recycled row through the base adapter's setupFields, then
 * draws the first reposted original nested inside it, the comment, repost and like counters, and
 * the delete button. Clicks open other screens or send VK requests. Their success callbacks change
 * the same post maps in place, so the next bind shows the new state. addPosts and
 * restartAfterSearch replace or extend the row list and then call notifyDataSetChanged.
 */
package com.talbera.ktoreadom.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.view.activity.LikesPostActivity;
import com.talbera.ktoreadom.view.activity.PostActivity;
import com.talbera.ktoreadom.view.adapter.base.MediaVKBaseAdapter;
import com.talbera.ktoreadom.view.adapter.base.MediaVKContent;
import com.makeramen.RoundedImageView;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

public class PostsAdapter extends MediaVKBaseAdapter {
    /**
     * Rows in display order. The first constructor fills it with a copy of the response items, and
     * the second uses the caller's list as it is.
     */
    private List<Map<String, Object>> posts;
    private Activity act;
    private LayoutInflater lInflater;
    /**
     * The full API response whose groups and profiles lists go to setupFields with every row.
     * addPosts(Map) merges later pages into it. It stays null with the second constructor.
     */
    private Map<String, Object> response;
    /**
     * True binds rows as FULL_SCREEN_POST content, false as feed POST content.
     */
    private Boolean isSingle;

    /**
     * Needs a response whose "items" value is a list. The items are copied into a new list, so
     * removing a post later does not change the response's own list.
     */
    public PostsAdapter(Activity act, Map<String, Object> response, Boolean isSingle) {
        this.isSingle = isSingle;
        this.act = act;
        this.posts = new ArrayList<>();
        this.posts.addAll(((List<Map<String, Object>>) response.get("items")));
        this.response = response;
        // The inflater exists only when an activity is given. getView uses it with no check, so a
        // null activity only works while no row is drawn.
        if (this.act != null) {
            lInflater = (LayoutInflater) act
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Keeps the caller's list itself. Deleting a post and addPosts(List) change that same list.
     * This constructor sets no response, and its rows are feed posts (isSingle false).
     */
    public PostsAdapter(Activity act, List<Map<String, Object>> posts) {
        this.isSingle = false;
        this.act = act;
        this.posts = posts;
        if (this.act != null) {
            lInflater = (LayoutInflater) act
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return this.posts.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return this.posts.get(position);
    }

    Map<String, Object> getPost(int position) {
        return getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the holder stored as the view's tag when Android hands back a recycled row. Every
     * per-post part is therefore reset or overwritten on each bind rather than only at creation.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_post, parent, false);
            holder = new ViewHolder();

            holder.commentsTV = view.findViewById(R.id.commentsTV);
            holder.repostsTV = view.findViewById(R.id.repostsTV);
            holder.likesTV = view.findViewById(R.id.likesTV);

            holder.repostLL = view.findViewById(R.id.repostLL);
            holder.commentsLL = view.findViewById(R.id.commentsLL);
            holder.repostsLL = view.findViewById(R.id.repostsLL);
            holder.likesLL = view.findViewById(R.id.likesLL);
            holder.likesMoreLL = view.findViewById(R.id.likesMoreLL);

            holder.likesIV = view.findViewById(R.id.likesIV);
            holder.repostsIV = view.findViewById(R.id.repostsIV);
            holder.closeIV = view.findViewById(R.id.closeIV);

            // The base fields shared with other media adapters are looked up by the base class
            // before the holder is stored as the tag.
            initBaseFields(holder, view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Map<String, Object> item = getItem(position);

        if (isSingle)
            setupFields(this.act, response, item, holder, MediaVKContent.ContentType.FULL_SCREEN_POST);
        else
            setupFields(this.act, response, item, holder, MediaVKContent.ContentType.POST);

        // A recycled row may still hold the repost drawn for an earlier post, so the container is
        // emptied before anything new is added.
        holder.repostLL.removeAllViews();
        if (item.get("copy_history") != null) {
            // The reposted original is rendered as a nested, compact post without its own stats row
            Map<String, Object> copyHistory = ((List<Map<String, Object>>) item.get("copy_history")).get(0);

            // Because a root is passed, inflate attaches the new layout to repostLL and returns
            // repostLL itself. The lookups below search that container, and they find the nested
            // post's views because it was just emptied.
            View repost = lInflater.inflate(R.layout.item_post, holder.repostLL);

            RoundedImageView avatar = repost.findViewById(R.id.avatarIV);
            LinearLayout content = repost.findViewById(R.id.contentLL);
            // Padding is converted from dp so it looks the same on all densities. For example, at
            // densityDpi 320, 16 dp becomes 32 px.
            content.setPadding(convertDpToPixel(16, act), convertDpToPixel(0, act), convertDpToPixel(16, act), convertDpToPixel(16, act));
            TextView nameTV = repost.findViewById(R.id.nameTV);
            nameTV.setPadding(convertDpToPixel(16, act), convertDpToPixel(0, act), convertDpToPixel(16, act), convertDpToPixel(0, act));
            avatar.setLayoutParams(new LinearLayout.LayoutParams(convertDpToPixel(40, act), convertDpToPixel(40, act)));

            RelativeLayout statsInfoRL = repost.findViewById(R.id.statsInfoRL);
            statsInfoRL.setVisibility(View.GONE);

            // The nested post gets its own throwaway holder, because the row's holder must keep
            // pointing at the outer post's views.
            ViewHolder repostHolder = new ViewHolder();
            initBaseFields(repostHolder, repost);
            if (isSingle)
                setupFields(this.act, response, copyHistory, repostHolder, MediaVKContent.ContentType.FULL_SCREEN_POST);
            else
                setupFields(this.act, response, copyHistory, repostHolder, MediaVKContent.ContentType.POST);
        }

        // Each counter is written only when both its map and its count are present.
        if (item.get("comments") != null) {
            Map<String, Object> comments = (Map<String, Object>) item.get("comments");
            if (comments.get("count") != null)
                holder.commentsTV.setText(comments.get("count").toString());
        }

        if (item.get("reposts") != null) {
            Map<String, Object> reposts = (Map<String, Object>) item.get("reposts");
            if (reposts.get("count") != null)
                holder.repostsTV.setText(reposts.get("count").toString());

        }

        if (item.get("likes") != null) {
            Map<String, Object> likes = (Map<String, Object>) item.get("likes");
            if (likes.get("count") != null)
                holder.likesTV.setText(likes.get("count").toString());
        }

        // Both helpers set visibility and listeners every time, so a recycled row never keeps the
        // previous post's buttons.
        setupRemovePostBTN(holder, item);

        setupCountersBTN(holder, item);

        return view;
    }

    /**
     * The delete button is shown when the post has a from_id and the stored user id equals either
     * that author id or the owner id. Otherwise it is hidden.
     */
    private void setupRemovePostBTN(final ViewHolder holder, final Map<String, Object> post) {
        // Posts without owner_id fall back to source_id, and posts without id fall back to
        // post_id. The same fallback is used for the counter buttons.
        String ownerId = post.get("owner_id") != null ? post.get("owner_id").toString() : post.get("source_id").toString();
        String postId = post.get("id") != null ? post.get("id").toString() : post.get("post_id").toString();

        if (post.get("from_id") != null && (AppPreferences.getMyId(act).equals(post.get("from_id").toString()) ||
                AppPreferences.getMyId(act).equals(ownerId))) {

            holder.closeIV.setVisibility(View.VISIBLE);
            holder.closeIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VKRequest vkRequest = new VKRequest("wall.delete",
                            VKParameters.from("owner_id", ownerId, "post_id", postId));
                    vkRequest.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            L.d("response = " + response.json);

                            // Removes the same map object that was bound, then refreshes the list.
                            // With the second constructor this also shrinks the caller's list.
                            posts.remove(post);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(VKError error) {
                            L.d("error.apiError errorCode = " + error);
                        }
                    });
                    vkRequest.start();
                }
            });
        } else holder.closeIV.setVisibility(View.GONE);
    }

    /**
     * The initial icon state is set with a null TextView, so binding never changes the stored
     * counts. Only the click callbacks pass a TextView and change a count by one.
     */
    private void setupCountersBTN(final ViewHolder viewHolder, final Map<String, Object> post) {
        if (isLiked(post))
            setLiked(viewHolder.likesIV, null, post);
        else
            setUnliked(viewHolder.likesIV, null, post);

        if (isReposted(post))
            setReposted(viewHolder.repostsIV, null, post);
        else
            setUnreposted(viewHolder.repostsIV, post);

        final String ownerId = post.get("owner_id") != null ? post.get("owner_id").toString() : post.get("source_id").toString();
        final String postId = post.get("id") != null ? post.get("id").toString() : post.get("post_id").toString();

        viewHolder.commentsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(act, PostActivity.class);
                // The post key is owner and id joined by an underscore, for example owner -5 and
                // post 12 give "-5_12".
                intent.putExtra("POST_ID", ownerId + "_" + postId);
                act.startActivity(intent);

            }
        });

        viewHolder.repostsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a dialog with an optional comment field. The repost request is sent only
                // from the positive button.
                View contentView = act.getLayoutInflater().inflate(R.layout.layout_alert_repost, null);
                final EditText commentET = contentView.findViewById(R.id.commentET);

                final MaterialDialog mMaterialDialog = new MaterialDialog(act);
                mMaterialDialog.setView(contentView);
                mMaterialDialog
                        .setNegativeButton("ОТМЕНА", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        })
                        .setPositiveButton("ОК", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The object string puts "wall" before the post key, for example
                                // "wall-5_12". A message is added only when the field is not
                                // empty.
                                VKParameters params = VKParameters.from("object", "wall" + ownerId + "_" + postId);
                                if (!commentET.getText().toString().isEmpty())
                                    params.put("message", commentET.getText().toString());
                                VKRequest vkRequest = new VKRequest("wall.repost", params);
                                vkRequest.setRequestListener(new VKRequest.VKRequestListener() {
                                    @Override
                                    public void onComplete(VKResponse response) {
                                        super.onComplete(response);
                                        L.d("response = " + response.json);

                                        // Runs only after the server accepts the repost. It marks
                                        // the post as reposted and raises its repost count by one.
                                        setReposted(viewHolder.repostsIV, viewHolder.repostsTV, post);
                                    }

                                    @Override
                                    public void onError(VKError error) {
                                        L.d("error.apiError errorCode = " + error);
                                    }
                                });
                                vkRequest.start();

                                // The dialog closes as soon as the request starts, without waiting
                                // for the result.
                                mMaterialDialog.dismiss();
                            }
                        });

                mMaterialDialog.show();
            }
        });

        viewHolder.likesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The liked state is read at click time and captured, so the callback flips the
                // state the request acted on. For example, a liked post with 10 likes sends
                // likes.delete, and on success it shows 9 and loses user_likes.
                final Boolean isLiked = isLiked(post);
                VKRequest vkRequest;
                if (isLiked) {
                    vkRequest = new VKRequest("likes.delete",
                            VKParameters.from("owner_id", ownerId, "item_id", postId, "type", "post")
                    );
                } else {
                    vkRequest = new VKRequest("likes.add",
                            VKParameters.from("owner_id", ownerId, "item_id", postId, "type", "post")
                    );
                }
                vkRequest.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        L.d("multi like response = " + response.json);
                        if (isLiked)
                            setUnliked(viewHolder.likesIV, viewHolder.likesTV, post);
                        else
                            setLiked(viewHolder.likesIV, viewHolder.likesTV, post);
                    }

                    @Override
                    public void onError(VKError error) {
                        L.d("error.apiError errorCode = " + error);
                    }

                });
                vkRequest.start();
            }
        });

        viewHolder.likesMoreLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, LikesPostActivity.class);
                intent.putExtra("OWNER_ID", ownerId);
                intent.putExtra("ITEM_ID", postId);
                act.startActivity(intent);
            }
        });
    }

    /**
     * A post counts as liked only when likes.user_likes is present and equals 1. A missing likes
     * map or key counts as not liked.
     */
    private Boolean isLiked(Map<String, Object> post) {
        if (post.get("likes") != null) {
            Map<String, Object> likes = (Map<String, Object>) post.get("likes");
            if (likes.get("user_likes") != null) {
                if ((int) likes.get("user_likes") == 1)
                    return true;
                else return false;
            } else return false;
        } else return false;
    }

    /**
     * Same rule as isLiked, using reposts.user_reposted.
     */
    private Boolean isReposted(Map<String, Object> post) {
        if (post.get("reposts") != null) {
            Map<String, Object> reposts = (Map<String, Object>) post.get("reposts");
            if (reposts.get("user_reposted") != null) {
                if ((int) reposts.get("user_reposted") == 1)
                    return true;
                else return false;
            } else return false;
        } else return false;
    }

    /**
     * The grey icon and half alpha mark the not-liked state. Removing user_likes makes later
     * isLiked calls return false for this map.
     */
    private void setUnliked(ImageView likesIV, TextView likesTV, Map<String, Object> post) {
        likesIV.setAlpha(0.5f);
        likesIV.setImageDrawable(ContextCompat.getDrawable(act, R.drawable.ic_favorite_grey600_24dp));
        if (post.get("likes") != null)
            if (((Map<String, Object>) post.get("likes")).get("user_likes") != null)
                ((Map<String, Object>) post.get("likes")).remove("user_likes");
        if (likesTV != null)
            if (((Map<String, Object>) post.get("likes")).get("count") != null) {
                Map<String, Object> likes = (Map<String, Object>) post.get("likes");
                likes.put("count", ((int) likes.get("count")) - 1);
                likesTV.setText(likes.get("count").toString());
            }
    }

    /**
     * Sets user_likes to 1 only when a likes map exists. The count is raised and shown only when a
     * TextView is passed.
     */
    private void setLiked(ImageView likesIV, TextView likesTV, Map<String, Object> post) {
        likesIV.setImageDrawable(ContextCompat.getDrawable(act, R.drawable.ic_favorite_blue_24dp));
        likesIV.setAlpha(1f);
        if (post.get("likes") != null)
            ((Map<String, Object>) post.get("likes")).put("user_likes", 1);
        if (likesTV != null)
            if (((Map<String, Object>) post.get("likes")).get("count") != null) {
                Map<String, Object> likes = (Map<String, Object>) post.get("likes");
                likes.put("count", ((int) likes.get("count")) + 1);
                likesTV.setText(likes.get("count").toString());
            }
    }

    /**
     * Takes no TextView, because the repost count is never lowered.
     */
    private void setUnreposted(ImageView repostsIV, Map<String, Object> post) {
        repostsIV.setAlpha(0.5f);
        repostsIV.setImageDrawable(ContextCompat.getDrawable(act, R.drawable.ic_volume_down_grey600_24dp));
        if (post.get("reposts") != null)
            if (((Map<String, Object>) post.get("reposts")).get("user_reposted") != null)
                ((Map<String, Object>) post.get("reposts")).remove("user_reposted");
    }

    private void setReposted(ImageView repostsIV, TextView repostsTV, Map<String, Object> post) {
        repostsIV.setImageDrawable(ContextCompat.getDrawable(act, R.drawable.ic_volume_down_blue600_24dp));
        repostsIV.setAlpha(1f);
        if (post.get("reposts") != null)
            ((Map<String, Object>) post.get("reposts")).put("user_reposted", 1);
        if (repostsTV != null)
            if (((Map<String, Object>) post.get("reposts")).get("count") != null) {
                Map<String, Object> reposts = (Map<String, Object>) post.get("reposts");
                reposts.put("count", ((int) reposts.get("count")) + 1);
                repostsTV.setText(reposts.get("count").toString());
            }
    }

    /**
     * Appends the next page's items and merges its groups and profiles into the stored response,
     * so setupFields can find the new posts' authors. It needs an adapter built with a response
     * and a page that holds all three lists.
     */
    public void addPosts(Map<String, Object> response) {
        this.posts.addAll(((List<Map<String, Object>>) response.get("items")));
        List<Map<String, Object>> groups = (List<Map<String, Object>>) this.response.get("groups");
        List<Map<String, Object>> profiles = (List<Map<String, Object>>) this.response.get("profiles");
        addAllIfNotExist(groups, (List<Map<String, Object>>) response.get("groups"));
        addAllIfNotExist(profiles, (List<Map<String, Object>>) response.get("profiles"));

        notifyDataSetChanged();
    }

    /**
     * Replaces the rows instead of appending to them.
     */
    public void addPosts(List<Map<String, Object>> posts) {
        this.posts.clear();
        this.posts.addAll(posts);
        notifyDataSetChanged();
    }

    /**
     * Restores the rows to the items of the first response. Pages appended later by addPosts(Map)
     * are dropped, since those went only into the row list.
     */
    public void restartAfterSearch() {
        this.posts.clear();
        this.posts.addAll(((List<Map<String, Object>>) response.get("items")));
        notifyDataSetChanged();
    }

    /**
     * Holds the per-row views that this adapter binds, on top of the base holder's shared content
     * views.
     */
    protected static class ViewHolder extends MediaVKContent.BaseViewHolder {
        public LinearLayout commentsLL;
        public LinearLayout repostsLL;
        public LinearLayout likesLL;
        public ImageView closeIV;
        public LinearLayout likesMoreLL;
        public ImageView likesIV;
        public ImageView repostsIV;
        public TextView commentsTV;
        public TextView repostsTV;
        public TextView likesTV;
        public LinearLayout repostLL;
    }

    /**
     * Converts using the 160 dpi baseline. For example, 40 dp at densityDpi 480 gives 40 × 3 = 120
     * px.
     */
    private static Integer convertDpToPixel(float dp, Context context) {
        return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Adds each entry of from whose "id" equals no entry already in dist. New entries are gathered
     * first, so two copies of a new id in from are both added. For example, dist ids [1, 2] and
     * from ids [2, 3, 3] give [1, 2, 3, 3].
     */
    private void addAllIfNotExist(List<Map<String, Object>> dist, List<Map<String, Object>> from) {
        List<Map<String, Object>> notExist = new ArrayList<>();
        for (Map<String, Object> profileF : from) {
            Boolean isExist = false;
            for (Map<String, Object> profileD : dist) {
                if (profileD.get("id").equals(profileF.get("id"))) isExist = true;
            }
            if (!isExist)
                notExist.add(profileF);
        }
        dist.addAll(notExist);
    }

    /**
     * Returns the items list of the first response, not the rows being shown. Rows removed,
     * replaced or appended afterwards do not show up in it.
     */
    public List<Map<String, Object>> getPosts() {
        return (List<Map<String, Object>>) this.response.get("items");
    }
}
