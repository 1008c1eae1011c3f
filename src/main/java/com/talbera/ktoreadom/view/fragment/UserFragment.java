/*
 * Shows a social-network user profile in a fragment, loading its data through the VK SDK and
 * filling a fixed set of bound rows. onCreateView binds the views, derives userId from the
 * arguments, starts the users.get and execute.isLike requests, hides the optional rows and wires
 * the click handlers. When users.get answers, the response becomes the shared user map, and
 * setupDataUser reveals and fills the rows that have data. The like toggle reads and flips the
 * shared isLiked and lastPhotoId fields, which the execute.isLike response first sets. Age and
 * relation rows without data become detect buttons that ask HideVkManager for a result and swap in
 * the returned text.
 */
package com.talbera.ktoreadom.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talbera.ktoreadom.Define;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.CheckToGooglePlay;
import com.talbera.ktoreadom.utils.DateHandler;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.utils.RussianLangUtils;
import com.talbera.ktoreadom.utils.vk_extra.HideVkManager;
import com.talbera.ktoreadom.view.activity.ChatActivity;
import com.talbera.ktoreadom.view.activity.FriendsActivity;
import com.talbera.ktoreadom.view.activity.GalleryActivity;
import com.talbera.ktoreadom.view.activity.WallActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the bound views and the per-profile state. The setup methods that read user are called
 * only from setupDataUser, and setupDataUser runs only after a successful users.get response.
 */
public class UserFragment extends Fragment {

    /**
     * Argument key for the profile id. newInstance stores it as a string, and initUserId reads it
     * back with "-1" as the fallback.
     */
    public static final String USER_ID = "USER_ID";
    /**
     * Argument key for a serialized HashMap copy of the caller's user map.
     */
    public static final String USER_MAP = "USER_MAP";
    /**
     * Callback told when this fragment has built its view. onCreateView calls onLoadFragment after
     * the rows are wired.
     */
    public interface OnFragmentListener{
        void onLoadFragment(Fragment fragment);
    }
    /**
     * Held only in a field, not in the arguments, so an instance the system recreates from its
     * arguments starts with none. That is why onCreateView checks it for null.
     */
    private OnFragmentListener onFragmentListener;

    @BindView(R.id.messageBTN) FloatingActionButton messageBTN;

    @BindView(R.id.scrollView) ObservableScrollView scrollView;
    @BindView(R.id.avatarIV) ImageView avatarIV;
    @BindView(R.id.nameTV) TextView nameTV;
    @BindView(R.id.onlineTV) TextView onlineTV;

    @BindView(R.id.friendCountLL) LinearLayout friendCountLL;
    @BindView(R.id.friendCountTV) TextView friendCountTV;
    @BindView(R.id.photoCountLL) LinearLayout photoCountLL;
    @BindView(R.id.wallCountLL) LinearLayout wallCountLL;
    @BindView(R.id.photoCountTV) TextView photoCountTV;
    @BindView(R.id.wallCountTV) TextView wallCountTV;
    @BindView(R.id.counterLL) LinearLayout counterLL;
    @BindView(R.id.photoPB) ProgressBar photoPB;
    @BindView(R.id.ageLL) LinearLayout ageLL;
    @BindView(R.id.ageTV) TextView ageTV;
    @BindView(R.id.relationLL) LinearLayout relationLL;
    @BindView(R.id.relationTV) TextView relationTV;
    @BindView(R.id.bDateLL) LinearLayout bDateLL;
    @BindView(R.id.bDateTV) TextView bDateTV;
    @BindView(R.id.countryAndCityLL) LinearLayout countryAndCityLL;
    @BindView(R.id.countryAndCityTV) TextView countryAndCityTV;

    @BindView(R.id.religionLL) LinearLayout religionLL;
    @BindView(R.id.religionTV) TextView religionTV;
    @BindView(R.id.peopleMainLL) LinearLayout peopleMainLL;
    @BindView(R.id.peopleMainTV) TextView peopleMainTV;
    @BindView(R.id.lifeMainLL) LinearLayout lifeMainLL;
    @BindView(R.id.lifeMainTV) TextView lifeMainTV;
    @BindView(R.id.smokingLL) LinearLayout smokingLL;
    @BindView(R.id.smokingTV) TextView smokingTV;
    @BindView(R.id.alcoholLL) LinearLayout alcoholLL;
    @BindView(R.id.alcoholTV) TextView alcoholTV;
    @BindView(R.id.politicalLL) LinearLayout politicalLL;
    @BindView(R.id.politicalTV) TextView politicalTV;
    @BindView(R.id.langsLL) LinearLayout langsLL;
    @BindView(R.id.langsTV) TextView langsTV;
    @BindView(R.id.inspireByLL) LinearLayout inspireByLL;
    @BindView(R.id.inspireByTV) TextView inspireByTV;

    @BindView(R.id.siteLL) LinearLayout siteLL;
    @BindView(R.id.siteTV) TextView siteTV;
    @BindView(R.id.mobilePhoneLL) LinearLayout mobilePhoneLL;
    @BindView(R.id.mobilePhoneTV) TextView mobilePhoneTV;
    @BindView(R.id.otherPhoneLL) LinearLayout otherPhoneLL;
    @BindView(R.id.otherPhoneTV) TextView otherPhoneTV;
    @BindView(R.id.skypeLL) LinearLayout skypeLL;
    @BindView(R.id.skypeTV) TextView skypeTV;
    @BindView(R.id.facebookLL) LinearLayout facebookLL;
    @BindView(R.id.facebookTV) TextView facebookTV;
    @BindView(R.id.twitterLL) LinearLayout twitterLL;
    @BindView(R.id.twitterTV) TextView twitterTV;
    @BindView(R.id.livejournalLL) LinearLayout livejournalLL;
    @BindView(R.id.livejournalTV) TextView livejournalTV;
    @BindView(R.id.instagramLL) LinearLayout instagramLL;
    @BindView(R.id.instagramTV) TextView instagramTV;
    @BindView(R.id.statusLL) LinearLayout statusLL;
    @BindView(R.id.statusTV) TextView statusTV;

    @BindView(R.id.activitiesLL) LinearLayout activitiesLL;
    @BindView(R.id.activitiesTV) TextView activitiesTV;
    @BindView(R.id.interestsLL) LinearLayout interestsLL;
    @BindView(R.id.interestsTV) TextView interestsTV;
    @BindView(R.id.musicLL) LinearLayout musicLL;
    @BindView(R.id.musicTV) TextView musicTV;
    @BindView(R.id.moviesLL) LinearLayout moviesLL;
    @BindView(R.id.moviesTV) TextView moviesTV;
    @BindView(R.id.tvLL) LinearLayout tvLL;
    @BindView(R.id.tvTV) TextView tvTV;
    @BindView(R.id.booksLL) LinearLayout booksLL;
    @BindView(R.id.booksTV) TextView booksTV;
    @BindView(R.id.gamesLL) LinearLayout gamesLL;
    @BindView(R.id.gamesTV) TextView gamesTV;
    @BindView(R.id.quotesLL) LinearLayout quotesLL;
    @BindView(R.id.quotesTV) TextView quotesTV;
    @BindView(R.id.aboutLL) LinearLayout aboutLL;
    @BindView(R.id.aboutTV) TextView aboutTV;
    @BindView(R.id.domainLL) LinearLayout domainLL;
    @BindView(R.id.domainTV) TextView domainTV;
    @BindView(R.id.multiLikesIB) ImageButton multiLikesIB;

    /**
     * Overlay whose black background gets half of the alpha that setShadowAlpha gives the two side
     * shadows.
     */
    @BindView(R.id.darkLayout) LinearLayout darkLayout;
    @BindView(R.id.leftShadow) View leftShadow;
    @BindView(R.id.rightShadow) View rightShadow;

    /**
     * Inflated layout returned from onCreateView; ButterKnife binds the fields above against it.
     */
    private View rootView;
    /**
     * Profile id as an integer string, for example "12345". It is sent as user_ids and owner_id in
     * the requests and as the USER_ID extra of every launched activity.
     */
    private String userId;
    /**
     * Photo id taken from the second element of the execute.isLike response. The like toggle
     * inserts it into its script as item_id.
     */
    private String lastPhotoId = null;
    /**
     * Profile fields from users.get, converted to a map. It is replaced on each successful
     * response and updated in place when relation detection succeeds.
     */
    private Map<String, Object> user;
    /**
     * Whether the profile photo is liked. It is set from execute.isLike, flipped after each
     * accepted toggle and drawn by updateLikeButtonState.
     */
    private boolean isLiked = false;

    /**
     * Builds the fragment with the id and a HashMap copy of the given map in its arguments, since
     * Bundle.putSerializable needs a Serializable. The listener goes straight onto the instance.
     */
    public static UserFragment newInstance(String id, Map<String, Object> userFromFriendsTabs, OnFragmentListener listener){
        UserFragment userFragment = new UserFragment();
        userFragment.setOnFragmentListener(listener);
        Bundle args = new Bundle();
        args.putString(USER_ID, id);
        args.putSerializable(USER_MAP, new HashMap<>(userFromFriendsTabs));
        userFragment.setArguments(args);
        return userFragment;
    }

    public void setOnFragmentListener(OnFragmentListener onFragmentListener) {
        this.onFragmentListener = onFragmentListener;
    }

    /**
     * Order matters here. Binding must come before any method that touches a view field, and
     * initUserId must run before queryExtraInfoUser, which sends userId. setShadowAlpha(0) starts
     * the overlay and both shadows fully transparent.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        ButterKnife.bind(this, rootView);

        initUserId();
        queryExtraInfoUser();
        // Puts the screen into its loading state; setupDataUser later reveals the rows that have
        // data.
        hideFields();
        setShadowAlpha(0);
        setupButtonEvents();
        // Reported only once the view exists and the handlers are wired, so the listener receives
        // a fragment whose views are usable.
        if(onFragmentListener != null)onFragmentListener.onLoadFragment(this);
        // Builds a CheckToGooglePlay helper with the hosting activity and asks it to show its
        // dialog each time the view is created.
        new CheckToGooglePlay(getActivity()).showDialog();
        return rootView;
    }

    /**
     * Parses through double so that "12345.0" and "12345" both give "12345", and the
     * missing-argument default "-1" gives "-1". The argument must be numeric, otherwise
     * Double.parseDouble throws a NumberFormatException out of onCreateView.
     */
    private void initUserId() {
        String id = getArguments().getString(USER_ID, "-1");
        double idDouble = Double.parseDouble(id);
        userId = ""+(int)idDouble;
    }

    private void setupButtonEvents() {
        // Lets the floating button's library react to the scrolling of scrollView.
        messageBTN.attachToScrollView(scrollView);

        // Нажатие на аватар для открытия фотки
        avatarIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        // Нажатие на кол-во друзей для открытия списка друзей
        friendCountLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openFriends = new Intent(getActivity(), FriendsActivity.class);
                openFriends.putExtra("USER_ID", userId);
                getActivity().startActivity(openFriends);
            }
        });

        photoCountLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        wallCountLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name extra reads first_name from user, which is set only once users.get has
                // answered.
                Intent intent = new Intent(getActivity(), WallActivity.class);
                intent.putExtra("USER_ID", userId);
                intent.putExtra("USER_NAME", user.get(Define.VkUser.first_name).toString());
                startActivity(intent);
            }
        });

        // Toggles a like on the photo lastPhotoId with one execute call. isLiked is flipped only
        // when the response does not report false.
        multiLikesIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the response comes, so taps cannot stack up
                // toggles.
                multiLikesIB.setEnabled(false);

                // Builds a VKScript program for the execute method that makes one likes call on
                // lastPhotoId, owned by this user. With userId "42", lastPhotoId "777" and isLiked
                // false it reads: var result_array = []; var owner_id = 42;
                // result_array.push(API.likes.add({"owner_id":owner_id,"item_id":777,"type":"photo"}));
                // return result_array;
                String code = "var result_array = [];\n" +
                        "var owner_id = " + userId + ";\n";

                // A current like is removed and a missing one is added, so each accepted tap
                // inverts the state.
                if (isLiked){
                    code += "result_array.push(API.likes.delete({\"owner_id\":owner_id,\"item_id\":"+lastPhotoId+",\"type\":\"photo\"}));\n";

                } else {
                    code += "result_array.push(API.likes.add({\"owner_id\":owner_id,\"item_id\":"+lastPhotoId+",\"type\":\"photo\"}));\n";
                }

                code+="return result_array;";

                L.d("code = " + code);

                // The script goes out as the code parameter of execute, so the like call and its
                // wrapping array come back in one response.
                VKRequest request = new VKRequest("execute", VKParameters.from("code", code));
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        L.d("multi like response = " + response.json);

                        try {
                            JSONArray arr = response.json.getJSONArray("response");
                            // A false first result re-enables the button and returns before the
                            // state is flipped. A parse failure is caught and ignored, and the code
                            // goes on as on success.
                            if(!arr.getBoolean(0)){
                                multiLikesIB.setEnabled(true);
                                return;
                            }
                        } catch (Exception ignored){}
                        // Reached when the first result is not false, or when the response could
                        // not be read. The state is flipped locally and the icon redrawn without
                        // querying again.
                        multiLikesIB.setEnabled(true);
                        isLiked = !isLiked;
                        updateLikeButtonState();
                        // The toast follows only a new like, and only while the fragment is
                        // attached, because it needs the activity as context.
                        if(isLiked && getActivity() != null) {
                            // Takes the first space-separated word of the shown name, which
                            // setupDataUser writes as first name, a space and last name.
                            String name = nameTV.getText().toString().split(" ")[0];
                            Toast.makeText(getActivity(), name + " обязательно узнает о вашей симпатии", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        // On error the button is re-enabled and isLiked keeps its value, so the
                        // icon still matches the last known state.
                        L.d("error.apiError errorCode = " + error);
                        multiLikesIB.setEnabled(true);
                    }
                });
                request.start();
            }
        });
    }

    /**
     * Launches the gallery for this profile; both the avatar and the photo counter call it.
     */
    private void openGallery() {
        Intent gallery = new Intent(getActivity(), GalleryActivity.class);
        gallery.putExtra("USER_ID", userId);
        startActivity(gallery);

        Map<String, String> map = new HashMap<>();
        map.put("visibility", "App");

        if (AppPreferences.isPaidVersion(getActivity()))
        {
        }
    }

    /**
     * Starts two independent requests: users.get for the profile fields and execute.isLike for the
     * like state. Their callbacks write different fields (user on one side, isLiked and
     * lastPhotoId on the other), so their order of arrival does not matter.
     */
    private void queryExtraInfoUser() {
        // The fields list decides which attributes users.get returns. The setup methods read keys
        // such as counters, personal, city, bdate, online, can_write_private_message and
        // photo_max_orig, so a name removed here leaves its row hidden or unset.
        final VKRequest request = new VKRequest("users.get",
                VKParameters.from("user_ids", userId,
                "fields", "sex, bdate, city, country, photo_50, photo_100, " +
                        "photo_200_orig, photo_200, photo_400_orig, photo_max, photo_max_orig, " +
                        "domain, contacts, connections, education, universities, schools, status, " +
                        "last_seen, relation, relatives, counters, screen_name, personal, " +
                        "wall_comments, activities, interests, music, movies, tv, books, about, " +
                        "games, quotes, online, can_post, can_see_all_posts, can_see_audio, " +
                        "can_write_private_message, can_send_friend_request, nickname, " +
                        "followers_count, site, deactivated, verified, photo_id"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // Only the first element is used, since a single id was requested. A JSON
                    // error is printed and setupDataUser is skipped, so the rows stay as
                    // hideFields left them.
                    JSONArray array = response.json.getJSONArray("response");
                    user = JsonUtils.jsonToMap(array.getJSONObject(0));
                    setupDataUser();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                try {
                    // Only API error code 6 schedules request.repeat() after 1000 ms on a Handler.
                    // Any other error, or one without an apiError, is dropped, and the profile
                    // rows stay hidden.
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 1000);
                    }
                }catch (Exception ignored){}
            }
        });

        request.start();

        // Проверяем, лайкнул ли уже этого пользователя
        final VKRequest request2 = new VKRequest("execute.isLike", VKParameters.from("owner_id", userId));
        request2.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                try {
                    // A first element of 1 means liked, and any other number means not liked. The
                    // second element is the photo id the toggle uses.
                    isLiked = response.json.getJSONArray("response").getInt(0) == 1;
                    lastPhotoId = response.json.getJSONArray("response").getString(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even after a parse error, so the icon shows whatever isLiked holds; its
                // starting value is false.
                updateLikeButtonState();
            }

            @Override
            public void onError(VKError error) {
                try {
                    // Same retry rule as users.get: error code 6 repeats after 1000 ms, and
                    // anything else is ignored.
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request2.repeat();
                            }
                        }, 1000);
                    }
                }catch (Exception ignored){}
            }
        });

        request2.start();
    }

    /**
     * Picks the enabled or disabled circle drawable from isLiked. The initial query and each
     * accepted toggle both call it.
     */
    private void updateLikeButtonState(){
        // The response can arrive after the fragment is detached; then there is nothing to draw.
        if(getActivity() == null) return;
        if(isLiked){
            setBackgroundInView(multiLikesIB, ContextCompat.getDrawable(getActivity(), R.drawable.button_like_circle_enable));
        } else {
            setBackgroundInView(multiLikesIB, ContextCompat.getDrawable(getActivity(), R.drawable.button_like_circle_disable));
        }
    }

    /**
     * Runs once user is filled and returns early when the fragment is detached. ageLL and
     * relationLL are shown unconditionally because setupBDate and setupRelation decide what their
     * TextViews hold.
     */
    private void setupDataUser(){
        Context context = getActivity();
        if(context == null) return;
        nameTV.setText(user.get(Define.VkUser.first_name)+" "+user.get(Define.VkUser.last_name));
        ageLL.setVisibility(View.VISIBLE);
        relationLL.setVisibility(View.VISIBLE);

        setupCounters();
        setupAvatar();
        setupMessageBTN();
        setupOnline();
        setupCity();
        setupBDate();
        setupRelation();
        setupPersonal();
        setupOtherFields();
        // Runs last so it can hide rows that the earlier steps made visible with an empty string.
        checkEmptyFields();
    }

    /**
     * Shows the counter strip and fills friends and photos from the nested counters map when it is
     * present; otherwise those texts are not set. The wall total comes from a separate wall.get
     * request.
     */
    private void setupCounters() {
        counterLL.setVisibility(View.VISIBLE);
        Map<String, Object> counters = (Map<String, Object>) user.get("counters");
        if(counters != null) {
            Object friendCount = counters.get("friends");
            friendCountTV.setText(""+friendCount);

            Object photoCount = counters.get("photos");
            photoCountTV.setText(""+photoCount);
        }
        // Получение числа постов на стене
        final VKRequest request = new VKRequest("wall.get", VKParameters.from("owner_id", userId, "count", 1, "filter", "owner"));
        // Asks for a single owner post only to read the total count field of the response; the
        // post itself is ignored.
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject wallResponse = response.json.getJSONObject("response");
                    wallCountTV.setText(""+wallResponse.getInt("count"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                try {
                    // Same code 6 retry after 1000 ms as the other requests.
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 1000);
                    }
                }catch (Exception ignored){}
            }
        });
        request.start();
    }

    /**
     * Every row follows one rule. A non-null value shows the row with its toString text, and a
     * null or absent key hides it. Empty strings still show the row here; checkEmptyFields hides
     * them later.
     */
    private void setupOtherFields() {
        Object val;
        // Установка сайта
        val = user.get("site");
        if(val != null){
            siteLL.setVisibility(View.VISIBLE);
            siteTV.setText(val.toString());
        } else {
            siteLL.setVisibility(View.GONE);
        }
        // Установка мобильного телефона
        val = user.get("mobile_phone");
        if(val != null){
            mobilePhoneLL.setVisibility(View.VISIBLE);
            mobilePhoneTV.setText(val.toString());
        } else {
            mobilePhoneLL.setVisibility(View.GONE);
        }
        // Установка домашнего телефона
        val = user.get("home_phone");
        if(val != null){
            otherPhoneLL.setVisibility(View.VISIBLE);
            otherPhoneTV.setText(val.toString());
        } else {
            otherPhoneLL.setVisibility(View.GONE);
        }
        // Установка skype
        val = user.get("skype");
        if(val != null){
            skypeLL.setVisibility(View.VISIBLE);
            skypeTV.setText(val.toString());
        } else {
            skypeLL.setVisibility(View.GONE);
        }
        // Установка facebook
        val = user.get("facebook");
        if(val != null){
            facebookLL.setVisibility(View.VISIBLE);
            facebookTV.setText(val.toString());
        } else {
            facebookLL.setVisibility(View.GONE);
        }
        // Установка twitter
        val = user.get("twitter");
        if(val != null){
            twitterLL.setVisibility(View.VISIBLE);
            twitterTV.setText(val.toString());
        } else {
            twitterLL.setVisibility(View.GONE);
        }
        // Установка livejournal
        val = user.get("livejournal");
        if(val != null){
            livejournalLL.setVisibility(View.VISIBLE);
            livejournalTV.setText(val.toString());
        } else {
            livejournalLL.setVisibility(View.GONE);
        }
        // Установка instagram
        val = user.get("instagram");
        if(val != null){
            instagramLL.setVisibility(View.VISIBLE);
            instagramTV.setText(val.toString());
        } else {
            instagramLL.setVisibility(View.GONE);
        }
        // Установка status
        val = user.get("status");
        if(val != null){
            statusLL.setVisibility(View.VISIBLE);
            statusTV.setText(val.toString());
        } else {
            statusLL.setVisibility(View.GONE);
        }
        // Установка activities
        val = user.get("activities");
        if(val != null){
            activitiesLL.setVisibility(View.VISIBLE);
            activitiesTV.setText(val.toString());
        } else {
            activitiesLL.setVisibility(View.GONE);
        }
        // Установка interests
        val = user.get("interests");
        if(val != null){
            interestsLL.setVisibility(View.VISIBLE);
            interestsTV.setText(val.toString());
        } else {
            interestsLL.setVisibility(View.GONE);
        }
        // Установка music
        val = user.get("music");
        if(val != null){
            musicLL.setVisibility(View.VISIBLE);
            musicTV.setText(val.toString());
        } else {
            musicLL.setVisibility(View.GONE);
        }
        // Установка movies
        val = user.get("movies");
        if(val != null){
            moviesLL.setVisibility(View.VISIBLE);
            moviesTV.setText(val.toString());
        } else {
            moviesLL.setVisibility(View.GONE);
        }
        // Установка tv
        val = user.get("tv");
        if(val != null){
            tvLL.setVisibility(View.VISIBLE);
            tvTV.setText(val.toString());
        } else {
            tvLL.setVisibility(View.GONE);
        }
        // Установка books
        val = user.get("books");
        if(val != null){
            booksLL.setVisibility(View.VISIBLE);
            booksTV.setText(val.toString());
        } else {
            booksLL.setVisibility(View.GONE);
        }
        // Установка about
        val = user.get("about");
        if(val != null){
            aboutLL.setVisibility(View.VISIBLE);
            aboutTV.setText(val.toString());
        } else {
            aboutLL.setVisibility(View.GONE);
        }
        // Установка games
        val = user.get("games");
        if(val != null){
            gamesLL.setVisibility(View.VISIBLE);
            gamesTV.setText(val.toString());
        } else {
            gamesLL.setVisibility(View.GONE);
        }
        // Установка quotes
        val = user.get("quotes");
        if(val != null){
            quotesLL.setVisibility(View.VISIBLE);
            quotesTV.setText(val.toString());
        } else {
            quotesLL.setVisibility(View.GONE);
        }
        // Установка domain
        val = user.get("domain");
        if(val != null){
            domainLL.setVisibility(View.VISIBLE);
            domainTV.setText(val.toString());
        } else {
            domainLL.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the nested personal object. A value that is not a map fails the cast and becomes an
     * empty map, as does an absent one, so every row below is then hidden.
     */
    private void setupPersonal() {
        Map<String, Object> personal = null;
        try {
            personal = (Map<String, Object>) user.get("personal");
        } catch (Exception e){
            personal = new HashMap<>();
        }
        if(personal == null) personal = new HashMap<>();

        Object val;
        // Установка religion
        val = personal.get("religion");
        // Religion is free text, shown with toString like the rows in setupOtherFields.
        if(val != null){
            religionLL.setVisibility(View.VISIBLE);
            religionTV.setText(val.toString());
        } else {
            religionLL.setVisibility(View.GONE);
        }
        // Установка people_main
        val = personal.get("people_main");
        if(val != null){
            peopleMainLL.setVisibility(View.VISIBLE);
            // Numeric codes index the label arrays in Define directly; with people_main 2 the row
            // shows Define.peopleMain[2]. Each value must be an Integer within its array's bounds.
            peopleMainTV.setText(Define.peopleMain[(Integer)val]);
        } else {
            peopleMainLL.setVisibility(View.GONE);
        }
        // Установка life_main
        val = personal.get("life_main");
        if(val != null){
            lifeMainLL.setVisibility(View.VISIBLE);
            lifeMainTV.setText(Define.lifeMain[(Integer)val]);
        } else {
            lifeMainLL.setVisibility(View.GONE);
        }
        // Установка smoking
        val = personal.get("smoking");
        if(val != null){
            smokingLL.setVisibility(View.VISIBLE);
            // Smoking and alcohol codes both index the same label array, smokingOrAlcohol.
            smokingTV.setText(Define.smokingOrAlcohol[(Integer)val]);
        } else {
            smokingLL.setVisibility(View.GONE);
        }
        // Установка alcohol
        val = personal.get("alcohol");
        if(val != null){
            alcoholLL.setVisibility(View.VISIBLE);
            alcoholTV.setText(Define.smokingOrAlcohol[(Integer)val]);
        } else {
            alcoholLL.setVisibility(View.GONE);
        }
        // Установка political
        val = personal.get("political");
        if(val != null){
            politicalLL.setVisibility(View.VISIBLE);
            politicalTV.setText(Define.politic[(Integer)val]);
        } else {
            politicalLL.setVisibility(View.GONE);
        }
        // Установка inspired_by
        val = personal.get("inspired_by");
        // Free text, shown as is rather than through a label array.
        if(val != null){
            inspireByLL.setVisibility(View.VISIBLE);
            inspireByTV.setText(val.toString());
        } else {
            inspireByLL.setVisibility(View.GONE);
        }
    }

    /**
     * Only the returned flag is acted on here; setRelationText itself writes the relation text.
     * When the flag is true, the relation TextView becomes a detect button.
     */
    private void setupRelation() {
        boolean isHideRelation = RussianLangUtils.setRelationText(getActivity(), user, relationTV);
        if(isHideRelation) {
            setHideBtn(relationTV);
        }
    }

    private void setupBDate() {
        // Shows the formatted birth date and works out the age only when the date includes a year.
        if(user.get("bdate") != null) {
            bDateLL.setVisibility(View.VISIBLE);
            SimpleDateFormat vkDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            String userBDate = user.get("bdate").toString();
            bDateTV.setText(DateHandler.getCHPUFullDate(userBDate));
            // Counts the dots by comparing lengths before and after removing them. "12.5" has one
            // dot and no year, so age becomes a detect button; "12.5.1990" has two dots and is
            // parsed with dd.MM.yyyy.
            if(userBDate.length()-userBDate.replace(".", "").length() < 2){//точек меньше 2 => в формате ДД.ММ
                setHideBtn(ageTV);
            } else {
                Date dateNow = new Date();
                try {
                    Date bd = vkDateFormat.parse(userBDate);
                    // The difference in years up to now goes to RussianLangUtils.getAge as a
                    // string. A parse failure is printed and leaves ageTV unchanged.
                    int diff = DateHandler.getDiffYears(bd, dateNow);
                    ageTV.setText(RussianLangUtils.getAge(diff + ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no birth date at all, age detection is offered and the date row is hidden.
            setHideBtn(ageTV);
            bDateLL.setVisibility(View.GONE);
        }
    }

    /**
     * Only the city title is shown. When city is present without a title, the row is visible but
     * its text is not set.
     */
    private void setupCity() {
        if(user.get(Define.VkUser.city) != null) {
            countryAndCityLL.setVisibility(View.VISIBLE);
            Map<String, Object> city = (Map<String, Object>) user.get(Define.VkUser.city);
            if(city.get("title") != null) {
                countryAndCityTV.setText(city.get("title").toString());
            }
        } else {
            countryAndCityLL.setVisibility(View.GONE);
        }
    }

    private void setupOnline() {
        if(user.get("online") != null) {
            String isOnline = user.get("online").toString();
            // Removing ".0" lets both "1" and "1.0" count as online, so an integer or decimal form
            // of the flag works; "0" and "0.0" hide the label.
            if(isOnline.replace(".0", "").equals("1")){
                onlineTV.setText(R.string.user_fragment_online);
                onlineTV.setVisibility(View.VISIBLE);
            } else {
                onlineTV.setVisibility(View.GONE);
            }
        } else {
            onlineTV.setVisibility(View.GONE);
        }
    }

    private void setupMessageBTN() {
        // видимость кнопки для написания сообщений
        int can_write_private_message = user.get("can_write_private_message") == null ? 0 : (int)user.get("can_write_private_message");
        // Only the value 1 wires the chat launcher. An absent key counts as 0, and any other value
        // hides the button entirely.
        if(can_write_private_message == 1){
            messageBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the id, the full name and the original-size avatar URL to the chat
                    // screen.
                    Intent chatActivity = new Intent(getActivity(), ChatActivity.class);
                    chatActivity.putExtra("USER_ID", userId);
                    chatActivity.putExtra("USER_NAME", user.get(Define.VkUser.first_name)+" "+user.get(Define.VkUser.last_name));
                    chatActivity.putExtra("USER_AVATAR", (String) user.get(Define.VkUser.photo_max_orig));
                    startActivity(chatActivity);
                }
            });
        } else {
            messageBTN.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps the avatar INVISIBLE, so its space stays reserved, until Glide delivers the image; a
     * white placeholder is set on it meanwhile. With no photo_max_orig, nothing is loaded.
     */
    private void setupAvatar() {
        if(user.get(Define.VkUser.photo_max_orig) != null) {
            avatarIV.setVisibility(View.INVISIBLE);
            Glide.with(getActivity())
                    .load(user.get(Define.VkUser.photo_max_orig).toString())
                    .centerCrop()
                    .placeholder(new ColorDrawable(getResources().getColor(R.color.vk_white)))
                    .into(new GlideDrawableImageViewTarget(avatarIV){
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> animation) {
                            super.onResourceReady(drawable, animation);
                            // Skips the view updates once the fragment is detached; on success the
                            // avatar appears and the progress bar is hidden.
                            if(getActivity() == null) return;
                            avatarIV.setImageDrawable(drawable);
                            avatarIV.setVisibility(View.VISIBLE);
                            photoPB.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                        }
                    });
        }
    }

    /**
     * Second pass that hides rows whose TextView ended up with empty text, such as a key present
     * with an empty string.
     */
    private void checkEmptyFields() {
        if(religionTV.getText().toString().isEmpty()) religionLL.setVisibility(View.GONE);
        if(inspireByTV.getText().toString().isEmpty()) inspireByLL.setVisibility(View.GONE);

        if(siteTV.getText().toString().isEmpty()) siteLL.setVisibility(View.GONE);
        if(mobilePhoneTV.getText().toString().isEmpty()) mobilePhoneLL.setVisibility(View.GONE);
        if(otherPhoneTV.getText().toString().isEmpty()) otherPhoneLL.setVisibility(View.GONE);
        if(skypeTV.getText().toString().isEmpty()) skypeLL.setVisibility(View.GONE);
        if(facebookTV.getText().toString().isEmpty()) facebookLL.setVisibility(View.GONE);
        if(twitterTV.getText().toString().isEmpty()) twitterLL.setVisibility(View.GONE);
        if(livejournalTV.getText().toString().isEmpty()) livejournalLL.setVisibility(View.GONE);
        if(instagramTV.getText().toString().isEmpty()) instagramLL.setVisibility(View.GONE);
        if(statusTV.getText().toString().isEmpty()) statusLL.setVisibility(View.GONE);

        if(activitiesTV.getText().toString().isEmpty()) activitiesLL.setVisibility(View.GONE);
        if(interestsTV.getText().toString().isEmpty()) interestsLL.setVisibility(View.GONE);
        if(musicTV.getText().toString().isEmpty()) musicLL.setVisibility(View.GONE);
        if(moviesTV.getText().toString().isEmpty()) moviesLL.setVisibility(View.GONE);
        if(tvTV.getText().toString().isEmpty()) tvLL.setVisibility(View.GONE);
        if(booksTV.getText().toString().isEmpty()) booksLL.setVisibility(View.GONE);
        if(gamesTV.getText().toString().isEmpty()) gamesLL.setVisibility(View.GONE);
        if(quotesTV.getText().toString().isEmpty()) quotesLL.setVisibility(View.GONE);
        if(aboutTV.getText().toString().isEmpty()) aboutLL.setVisibility(View.GONE);

        if(domainTV.getText().toString().isEmpty()) domainLL.setVisibility(View.GONE);
    }

    /**
     * Every optional row, the counter strip and the online label are hidden and the name is
     * cleared, so nothing stale shows before users.get answers.
     */
    private void hideFields() {
        ageLL.setVisibility(View.GONE);
        relationLL.setVisibility(View.GONE);
        countryAndCityLL.setVisibility(View.GONE);

        bDateLL.setVisibility(View.GONE);

        religionLL.setVisibility(View.GONE);
        peopleMainLL.setVisibility(View.GONE);
        lifeMainLL.setVisibility(View.GONE);
        smokingLL.setVisibility(View.GONE);
        alcoholLL.setVisibility(View.GONE);
        politicalLL.setVisibility(View.GONE);
        langsLL.setVisibility(View.GONE);
        inspireByLL.setVisibility(View.GONE);

        siteLL.setVisibility(View.GONE);
        mobilePhoneLL.setVisibility(View.GONE);
        otherPhoneLL.setVisibility(View.GONE);
        skypeLL.setVisibility(View.GONE);
        facebookLL.setVisibility(View.GONE);
        twitterLL.setVisibility(View.GONE);
        livejournalLL.setVisibility(View.GONE);
        instagramLL.setVisibility(View.GONE);
        statusLL.setVisibility(View.GONE);

        activitiesLL.setVisibility(View.GONE);
        interestsLL.setVisibility(View.GONE);
        musicLL.setVisibility(View.GONE);
        moviesLL.setVisibility(View.GONE);
        tvLL.setVisibility(View.GONE);
        booksLL.setVisibility(View.GONE);
        gamesLL.setVisibility(View.GONE);
        quotesLL.setVisibility(View.GONE);
        aboutLL.setVisibility(View.GONE);

        domainLL.setVisibility(View.GONE);

        counterLL.setVisibility(View.GONE);
        nameTV.setText("");
        onlineTV.setVisibility(View.GONE);
    }

    /**
     * Turns a TextView into a one-shot detect button inside its own horizontal row. A tap clears
     * the listener so it cannot fire twice and shows a detecting text with a progress bar beside
     * it. It then asks HideVkManager for a result, but only for relationTV or ageTV; any other
     * view gets the style with no request.
     */
    private void setHideBtn(final TextView hideTextView) {
        final LinearLayout rootLL = wrapToHorizontalLinearLayout(hideTextView);
        setHideStyle(hideTextView);

        hideTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTextView.setOnClickListener(null);

                setDefaultStatusView(hideTextView, getActivity().getString(R.string.user_fragment_detection));
                final ProgressBar progressBar = addProgressBar(rootLL);
                final String textUndefined = getActivity().getString(R.string.user_fragment_undefined);
                // Relation results are applied through runOnUiThread. On success the index is
                // stored under relation in the shared user map, and setRelationText redraws the
                // text from it.
                if(hideTextView.equals(relationTV)) {
                    HideVkManager.getHideStatusVkSDK(new HideVkManager.OnResultListener() {
                            @Override
                            public void failureQuery() {
                                if(getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rootLL.removeView(progressBar);
                                        setDefaultStatusView(hideTextView, textUndefined);
                                    }
                                });
                            }

                            @Override
                            public void successQuery(final String resultText, final int index) {
                                if(getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rootLL.removeView(progressBar);
                                        // An index of -100 restores the detect button instead of
                                        // showing a result, so the user can tap again. setHideBtn
                                        // then wraps the view in a further row inside the current
                                        // one.
                                        if(index == -100) {
                                            setHideBtn(hideTextView);
                                            return;
                                        }
                                        user.put("relation", index);
                                        setDefaultStatusView(hideTextView, resultText);
                                        RussianLangUtils.setRelationText(getActivity(), user, hideTextView);
                                    }
                                });
                            }
                        }
                        , user, 1);
                }
                // Age detection follows the same steps but stores nothing in user. Success shows
                // the returned text; failure removes the progress bar and shows the undefined
                // text, with no new button.
                if(hideTextView.equals(ageTV)) {
                    HideVkManager.getHideAgeVkSDK(new HideVkManager.OnResultListener() {
                            @Override
                            public void failureQuery() {
                                if(getActivity() == null) return;
                                rootLL.removeView(progressBar);
                                setDefaultStatusView(hideTextView, textUndefined);
                            }

                            @Override
                            public void successQuery(final String resultText, final int index) {
                                if(getActivity() == null) return;
                                rootLL.removeView(progressBar);
                                if(index == -100) {
                                    setHideBtn(hideTextView);
                                    return;
                                }
                                setDefaultStatusView(hideTextView, resultText);
                            }
                        }
                        , user, 0, 5, 100);
                }
            }
        });
    }

    /**
     * Appends a small progress bar to the row: 20 dp square, weight 1, margins of 4, 8, 4 and 4
     * dp. At density 2.0 that is 40 px square with margins of 8, 16, 8 and 8 px.
     */
    private ProgressBar addProgressBar(LinearLayout rootLL) {
        float D = getResources().getDisplayMetrics().density;

        ProgressBar progressBar = (ProgressBar) getActivity().getLayoutInflater().inflate(R.layout.progress_bar_small, null);
        LinearLayout.LayoutParams progressBarParams =
                new LinearLayout.LayoutParams(Math.round(20 * D), Math.round(20 * D), 1);
        progressBarParams.setMargins(Math.round(4 * D), Math.round(8 * D), Math.round(4 * D), Math.round(4 * D));
        progressBar.setLayoutParams(progressBarParams);
        rootLL.addView(progressBar);
        return progressBar;
    }

    /**
     * Styles the view as an accent-coloured button with the detect label. It gets 18 dp horizontal
     * and 8 dp vertical padding plus 16 dp side and 8 dp top margins; at density 3.0 the padding
     * is 54 by 24 px.
     */
    private void setHideStyle(TextView hideTextView) {
        float D = getResources().getDisplayMetrics().density;
        hideTextView.setText(R.string.user_fragment_detect);
        hideTextView.setPadding(Math.round(18 * D), Math.round(8 * D), Math.round(18 * D), Math.round(8 * D));
        setBackgroundInView(hideTextView, getResources().getDrawable(R.drawable.simple_btn));
        hideTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        LinearLayout.LayoutParams textViewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(Math.round(16 * D), Math.round(8 * D), Math.round(16 * D), 0);
        hideTextView.setLayoutParams(textViewParams);
    }

    /**
     * Moves the view out of its parent, which must be a LinearLayout, into a new full-width
     * horizontal row. addView appends, so the row ends up last in the parent rather than where the
     * view used to be.
     */
    private LinearLayout wrapToHorizontalLinearLayout(TextView hideTextView) {
        LinearLayout rootLL = new LinearLayout(getContext());
        rootLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rootLL.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout parent = (LinearLayout) hideTextView.getParent();
        parent.removeView(hideTextView);
        parent.addView(rootLL);
        rootLL.addView(hideTextView);
        return rootLL;
    }

    /**
     * Undoes setHideStyle so the view reads as plain black text. It clears the padding and
     * background, reapplies the same 16, 8, 16 and 0 dp margins, then sets the given text.
     */
    private void setDefaultStatusView(TextView statusView, String statusText) {
        float D = getResources().getDisplayMetrics().density;
        statusView.setTextColor(Color.BLACK);
        statusView.setVisibility(View.VISIBLE);
        statusView.setPadding(0, 0, 0, 0);
        statusView.setLeft(0);
        setBackgroundInView(statusView, null);
        LinearLayout.LayoutParams textViewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(Math.round(16 * D), Math.round(8 * D), Math.round(16 * D), 0);
        statusView.setLayoutParams(textViewParams);
        statusView.setText(statusText);
    }

    /**
     * Uses setBackgroundDrawable below API 16, where setBackground does not exist. A null drawable
     * removes the background.
     */
    private void setBackgroundInView(View view, Drawable drawable){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        }else{
            view.setBackground(drawable);
        }
    }

    /**
     * Public hook for the host to dim the profile; it returns early until ButterKnife has bound
     * darkLayout. The overlay gets half the alpha by integer division and the side shadows the
     * full value, so alpha 255 gives 127 on the overlay and 255 on the shadows.
     */
    public void setShadowAlpha(int alpha){
        if (darkLayout==null) return;
        // Setting the colour first makes sure darkLayout has a colour background drawable for the
        // alpha to apply to.
        darkLayout.setBackgroundColor(Color.BLACK);
        darkLayout.getBackground().setAlpha(Math.round(alpha/2));
        leftShadow.getBackground().setAlpha(alpha);
        rightShadow.getBackground().setAlpha(alpha);
    }
}
