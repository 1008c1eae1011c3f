/*
 * Lets the user set filters for a user search and pick a search point on a map, then saves them
 * and starts the search. onCreate binds the views and calls setupUI, which wires the sex switches,
 * the address autocomplete, the age range bar and the map, and only then fills the controls from
 * FilterPreferences, because fillData needs the range bar to exist. The map marker is the shared
 * search point: it is placed from saved coordinates, map taps or a picked address, and the done
 * item reads it to save settings and start the search from it.
 */
package com.talbera.ktoreadom.view.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.heap.SearchNearHeap;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.core.preferences.FilterPreferences;
import com.talbera.ktoreadom.utils.TimerSearchBreaker;
import com.talbera.ktoreadom.utils.view.RangeSeekBar;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.adapter.AutoCompleteAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rey.material.widget.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsNearActivity extends BaseActivity {

    @BindView(R.id.maleSW)
    Switch maleSW;
    @BindView(R.id.femaleSW)
    Switch femaleSW;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.busySW)
    Switch busySW;
    @BindView(R.id.closedLSSW)
    Switch closedLSSW;
    @BindView(R.id.minAgeValue)
    TextView minAgeValue;
    @BindView(R.id.maxAgeValue)
    TextView maxAgeValue;
    @BindView(R.id.nameET)
    EditText nameET;

    /**
     * Stays null until the asynchronous map callback in setupMap assigns it.
     */
    SupportMapFragment mapFragment;
    GoogleMap map;

    private RangeSeekBar<Integer> seekBar;
    /**
     * Null until onMapReady adds it, so the null checks on it also mean the map is not ready yet.
     */
    private Marker marker;
    /**
     * Shared by the background geocoder result, which replaces its data, and the item click
     * listener, which reads the picked address back by position.
     */
    private AutoCompleteAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d("onCreate SettingsNearActivity");
        setContentView(R.layout.activity_near_settings);
        // Must run before setupUI, because every @BindView field is null until bound.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        enableHomeUpBack();
        setupUI();
    }

    private void setupUI() {
        // Unchecking either switch checks the other, so at least one sex always stays selected;
        // checking a switch leaves the other one as it is.
        maleSW.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (!checked) {
                    femaleSW.setChecked(true);
                }
            }
        });
        femaleSW.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (!checked) {
                    maleSW.setChecked(true);
                }
            }
        });

        // fillData comes last because it writes into seekBar, which setupAgeSeekBar creates.
        setupAddressField();
        setupAgeSeekBar();
        setupMap();
        fillData();
    }

    private void fillData() {
        // Stored SEX_MAN turns on the male switch and SEX_GIRL the female switch; any other stored
        // value turns on both, the reverse of the mapping in savePropeties.
        if (FilterPreferences.getSexType(getApplicationContext()) == FilterPreferences.SEX_MAN)
            maleSW.setChecked(true);
        else if (FilterPreferences.getSexType(getApplicationContext()) == FilterPreferences.SEX_GIRL)
            femaleSW.setChecked(true);
        else {
            maleSW.setChecked(true);
            femaleSW.setChecked(true);
        }
        busySW.setChecked(FilterPreferences.getBusy(getApplicationContext()));
        closedLSSW.setChecked(FilterPreferences.getClosedLs(getApplicationContext()));
        // The labels are written straight from the preferences as well, next to the bar's selected
        // values.
        seekBar.setSelectedMinValue(FilterPreferences.getAgeFrom(getApplicationContext()));
        seekBar.setSelectedMaxValue(FilterPreferences.getAgeTo(getApplicationContext()));
        minAgeValue.setText(FilterPreferences.getAgeFrom(getApplicationContext()) + "");
        maxAgeValue.setText(FilterPreferences.getAgeTo(getApplicationContext()) + "");
    }

    private void setupAgeSeekBar() {
        ViewGroup seekBarLayout = (ViewGroup) findViewById(R.id.seekBarInLL);
        // The range bar is built in code between AGE_MIN and AGE_MAX and added to the seekBarInLL
        // container, not declared in the layout.
        seekBar = new RangeSeekBar<Integer>(FilterPreferences.AGE_MIN, FilterPreferences.AGE_MAX, getApplicationContext());
        // Refreshes both labels from the current selection; returning false leaves the drag event
        // unhandled.
        seekBar.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                minAgeValue.setText(String.valueOf(seekBar.getSelectedMinValue()));
                maxAgeValue.setText(String.valueOf(seekBar.getSelectedMaxValue()));
                return false;
            }
        });
        // Keeps the labels in step with the selected range each time the bar reports new values.
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                minAgeValue.setText(minValue.toString());
                maxAgeValue.setText(maxValue.toString());
            }
        });
        seekBarLayout.addView(seekBar);
    }

    private void setupAddressField() {

        // Posts geocoder results from the worker thread back to the main thread, where the field
        // and adapter may be touched.
        final Handler handler = new Handler(getMainLooper());

        final AutoCompleteTextView  addressACTV = findViewById(R.id.addressACTV);
        // Anchors the suggestion drop-down to the field itself.
        addressACTV.setDropDownAnchor(R.id.addressACTV);
        adapter = new AutoCompleteAdapter(getApplicationContext());
        // Starts with an empty list so the adapter has data before the first lookup returns.
        adapter.setData(new ArrayList<Address>());
        addressACTV.setAdapter(adapter);
        addressACTV.performCompletion();

        // Each text change goes to tsb.run, and searchUpdate is the callback that receives the
        // query to look up.
        final TimerSearchBreaker tsb = new TimerSearchBreaker(SettingsNearActivity.this.getActivity(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(final String query) {
                // A new thread is started for each lookup because Geocoder.getFromLocationName
                // blocks while it resolves the name.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty query starts no lookup, so the earlier suggestions stay in the
                        // adapter.
                        if (query == null || query.isEmpty())
                            return;
                        // Results are requested in the Russian locale.
                        Geocoder geocoder = new Geocoder(SettingsNearActivity.this.getApplicationContext(), new Locale("ru", "RU"));
                        try {
                            // Asks for at most 3 matching addresses; an empty or null result
                            // leaves the suggestions unchanged.
                            final List<Address> addresses = geocoder.getFromLocationName(query, 3);
                            if (addresses == null || addresses.isEmpty())
                                return;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A lookup that finishes after a newer one was typed is dropped.
                                    if (!query.equals(addressACTV.getText().toString())) return;
                                    adapter.setData(addresses);
                                    addressACTV.showDropDown();
                                    // The listener is set again with each result set; position
                                    // indexes whatever data the adapter holds at click time.
                                    addressACTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Without a ready map there is no camera or marker to move.
                                            if (marker == null) return;
                                            LatLng latLng = new LatLng(adapter.getItemAddress(position).getLatitude(),
                                                    adapter.getItemAddress(position).getLongitude());
                                            // Zoom 14 is the level used by each camera move on
                                            // this screen.
                                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
                                            marker.setPosition(latLng);
                                        }
                                    });
                                    L.d("setAdapter = " +addresses.get(0).getAddressLine(0));
                                }
                            });
                        } catch (IOException e) {
                            // A failed lookup, for example when the geocoding service cannot be
                            // reached, is only logged and the drop-down stays as it was.
                            e.printStackTrace();
                        }

                    }
                });
                thread.start();
            }
        });

        addressACTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Passes the whole current text on every edit, not just the change.
                tsb.run(editable.toString());
            }
        });
    }

    private void setupMap() {
        // The map fragment comes from the layout; getMapAsync delivers the map later on the main
        // thread.
        mapFragment = (com.google.android.gms.maps.SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (map == null) return;
                LatLng markerPosition = new LatLng(1, 1);
                L.d("AppPreferences.getSettingsLat(getApplicationContext()) = " + AppPreferences.getSettingsLat(getApplicationContext()));
                // With saved coordinates the marker starts there and the camera centers on it;
                // otherwise the marker sits at the fixed (1, 1) point and the camera is not moved.
                if (AppPreferences.getSettingsLat(getApplicationContext()) != null) {
                    markerPosition = new LatLng(Double.parseDouble(AppPreferences.getSettingsLat(SettingsNearActivity.this.getApplicationContext())),
                            Double.parseDouble(AppPreferences.getSettingsLong(SettingsNearActivity.this.getApplicationContext())));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 14.0f));
                }
                // The single marker the screen uses; it is draggable and is moved, not recreated,
                // afterwards.
                marker = map.addMarker(new MarkerOptions().position(markerPosition)
                        .draggable(true));
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        L.d("onMapClick: " + latLng.latitude + "," + latLng.longitude);
                        // Creates the marker if none exists, otherwise moves it to the tapped
                        // point, and then centers the camera there.
                        if (marker == null) {
                            marker = map.addMarker(new MarkerOptions().position(latLng)
                                    .draggable(true));
                        } else
                            marker.setPosition(latLng);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
                    }
                });
                // Camera moves are only logged.
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        L.d("onCameraChange: " + cameraPosition.target.latitude + "," + cameraPosition.target.longitude);
                    }
                });
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // With neither location permission granted the setup stops here, so the
                // my-location layer, which needs that permission, and the marker drag listener are
                // not set.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                map.setMyLocationEnabled(true);
                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                        // While the marker is dragged the camera follows its position without
                        // changing the zoom.
                        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {

                    }
                });

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Settings are saved first, then a new user search starts from the marker position with
        // the name filter, and then the screen closes. Until the map has placed the marker there
        // is no position, so the tap is ignored.
        if (i == R.id.done) {
            if (marker == null) return true;
            // Settings are saved before the search starts, so the saved point is the same one the
            // search uses.
            savePropeties();
            SearchNearHeap heap = SearchNearHeap.getInstance();
            // This Location only carries the marker's latitude and longitude to the search; the
            // provider string is just a label.
            Location loc = new Location("dummyprovider");
                loc.setLatitude(marker.getPosition().latitude);
                loc.setLongitude(marker.getPosition().longitude);
            // The name filter is passed exactly as typed and may be empty.
            heap.downloadNewUsers(loc, nameET.getText().toString());
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void savePropeties() {
        // Needs a non-null marker, which the caller checks. Coordinates are saved as decimal
        // strings (a marker at 10.5, 20.25 saves "10.5" and "20.25"), and onMapReady parses them
        // back with Double.parseDouble.
        AppPreferences.setSettingsLat(getApplicationContext(), marker.getPosition().latitude + "");
        AppPreferences.setSettingsLong(getApplicationContext(), marker.getPosition().longitude + "");
        // Male off saves SEX_GIRL, female off saves SEX_MAN, and both on saves SEX_ALL; both off
        // cannot happen because of the switch listeners.
        if (!maleSW.isChecked())
            FilterPreferences.setSexType(getApplicationContext(), FilterPreferences.SEX_GIRL);
        else if (!femaleSW.isChecked())
            FilterPreferences.setSexType(getApplicationContext(), FilterPreferences.SEX_MAN);
        else
            FilterPreferences.setSexType(getApplicationContext(), FilterPreferences.SEX_ALL);
        // Saves the bar's current selection, which stays within AGE_MIN and AGE_MAX.
        FilterPreferences.setAgeFrom(getApplicationContext(), seekBar.getSelectedMinValue());
        FilterPreferences.setAgeTo(getApplicationContext(), seekBar.getSelectedMaxValue());
        FilterPreferences.setBusy(getApplicationContext(), busySW.isChecked());
        FilterPreferences.setClosedLs(getApplicationContext(), closedLSSW.isChecked());
    }
}
