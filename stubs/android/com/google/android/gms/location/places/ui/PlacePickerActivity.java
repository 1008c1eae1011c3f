// Stand-in for the Places API picker screen: Places is not served here; this screen returns a typed-in position.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Starts at the device's last known position (0, 0 without one); "Выбрать" returns the latitude
 * and longitude in the fields as LATITUDE and LONGITUDE double extras.
 */
public class PlacePickerActivity extends Activity {

    static final String LATITUDE = "LATITUDE";
    static final String LONGITUDE = "LONGITUDE";

    private EditText latET;
    private EditText longET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Location last = lastKnownLocation();
        // A plain form of two number fields stands in for the Places picker's map and list of
        // nearby places.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleTV = new TextView(this);
        titleTV.setText("Выберите место");
        root.addView(titleTV);
        latET = field(root, "Широта", last == null ? 0 : last.getLatitude());
        longET = field(root, "Долгота", last == null ? 0 : last.getLongitude());
        Button selectBTN = new Button(this);
        selectBTN.setText("Выбрать");
        selectBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select();
            }
        });
        root.addView(selectBTN);
        setContentView(root);
    }

    private EditText field(LinearLayout root, String hint, double value) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setText(String.valueOf(value));
        root.addView(editText);
        return editText;
    }

    private void select() {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(latET.getText().toString().trim());
            lng = Double.parseDouble(longET.getText().toString().trim());
        } catch (NumberFormatException e) {
            latET.setError("Введите числа");
            return;
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            latET.setError("Широта от -90 до 90, долгота от -180 до 180");
            return;
        }
        // The result holds only the two coordinates, unlike the Places picker, whose result also
        // yields the place's name, address and ID.
        setResult(RESULT_OK, new Intent().putExtra(LATITUDE, lat).putExtra(LONGITUDE, lng));
        finish();
    }

    /**
     * The newest fix of the enabled providers, or null without one or without permission.
     */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
