/*
 * Shows the people who viewed the user's card, but only in the paid version. Otherwise it shows a
 * purchase layout and a button that opens the view-purchase screen. onResume picks one of the two
 * on each return and, when paid, reloads the list. Loading runs in two steps: the app's server
 * returns guest ids, then a VK users.get call fetches their photos and online status, and both are
 * joined in the adapter.
 */
package com.talbera.ktoreadom.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.talbera.ktoreadom.MyApi;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.ConverterUtil;
import com.talbera.ktoreadom.utils.PurchaseManager;
import com.talbera.ktoreadom.view.activity.BuyViewsActivity;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.adapter.GuestAdapter;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class GuestsFragment extends Fragment{

    private ListView usersLV;
    private View rootView;

    /**
     * Created in onCreateView and given this fragment; isBuyApp hands it the purchase layout
     * whenever the app is not paid.
     */
    private PurchaseManager purchaseManager;

    private Button buyViewsBTN;
    private LinearLayout purchaseLL;

    public GuestsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_guests, container, false);

        // Lookups go through the private helper, which searches rootView, so they must come after
        // the inflate above.
        usersLV = (ListView)findViewById(R.id.usersLV);

        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each adapter item is a string map; its "id" entry is appended to the VK profile
                // address, which is opened by whatever app handles ACTION_VIEW.
                Map<String,String> map = (Map<String, String>) usersLV.getAdapter().getItem(position);

                String url = "https://vk.com/id"+ map.get("id");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        purchaseLL = (LinearLayout)findViewById(R.id.purchaseLL);

        purchaseManager = new PurchaseManager(getActivity());
        purchaseManager.setFragment(this);

        buyViewsBTN = (Button)findViewById(R.id.buyViewsBTN);
        buyViewsBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), BuyViewsActivity.class);
                startActivity(intent);
            }
        });


        return rootView;
    }

    /**
     * Fetches guests from the app's server, then their VK profiles, and sets a fresh GuestAdapter
     * each time; it writes to usersLV, so the view must already exist.
     */
    public void updateListPaid(){

        Map<String, String> m = new HashMap<>();
        m.put("visibility", "App");

        // Гости - кто открыл нашу карточку в карусели; профили догружаются из VK
        MyApi.getGuests(getActivity(), m, new MyApi.OnResponseListener() {
            @Override
            public void onSuccess(Object object) {
                final List<Map<String, String>> items = (List<Map<String, String>>) object;
                String ids = "";
                // Ids are joined with commas, e.g. guests 5 and 7 give "5,7," for the user_ids
                // parameter of users.get.
                for (Map<String, String> item : items) ids += item.get("id") + ",";
                // With no guests the VK call is skipped and the list gets an adapter with an empty
                // profile map, so usersLV can show its empty view.
                if (items.isEmpty()) {
                    usersLV.setAdapter(new GuestAdapter(getActivity(), items, new HashMap<String, Object>()));
                    return;
                }
                VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", ids, "fields", "photo_50,online"));
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        // Profiles are keyed by the id as a string so they match the string ids
                        // held in items.
                        Map<String, Object> profiles = new HashMap<>();
                        try {
                            for (Object user : ConverterUtil.toList(response.json.getJSONArray("response"))) {
                                profiles.put(((Map<String, Object>) user).get("id").toString(), user);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The reply can arrive after the fragment has left its activity; without
                        // this check the adapter would get a null context.
                        if (getActivity() != null)
                            usersLV.setAdapter(new GuestAdapter(getActivity(), items, profiles));
                    }
                });
                request.start();
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Valid only after onCreateView has set rootView.
     */
    private View findViewById(int id){
        return rootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When it returns false, isBuyApp has also passed the purchase layout to purchaseManager.
        if(isBuyApp()){
            updateListPaid();
            findViewById(R.id.purchaseLL).setVisibility(View.GONE);
            findViewById(R.id.usersLV).setVisibility(View.VISIBLE);

            usersLV.setEmptyView(findViewById(R.id.emptyLL));
        }else{
            findViewById(R.id.purchaseLL).setVisibility(View.VISIBLE);
            findViewById(R.id.usersLV).setVisibility(View.GONE);
        }


        // The cast requires the host activity to be a BaseActivity.
        if(getActivity() != null)
            ((BaseActivity)getActivity()).hideNativeAd();

    }

    /**
     * Reads the paid flag from AppPreferences on every call, so a purchase made on another screen
     * takes effect at the next onResume.
     */
    private boolean isBuyApp(){

        if(!AppPreferences.isPaidVersion(getActivity())){

            purchaseManager.setPurchaseLayout(purchaseLL);

            return false;

        }else return true;
    }

}
