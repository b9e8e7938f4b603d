/*
 * Shows a map where the user picks a position for a task, alongside their own location, task place
 * markers and address search. onCreateView embeds a MapFragment when Play Services is available,
 * and onMapReady then stores the map, sets its listeners and starts the loader that pins task
 * places. A map click draws a marker and a target-radius circle, then sends the position as a
 * "lat,lng" string to the target fragment. A click on that same marker removes it and sends an
 * empty Uri instead. Location updates run between onResume and onPause through AltLocation, with
 * this fragment as listener. Address search goes from the menu to a dialog, a geocoding request
 * and showAddress.
 */
package ua.dp.altermann.abcdo.map;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.dp.altermann.abcdo.Config;
import ua.dp.altermann.abcdo.MainActivity;
import ua.dp.altermann.abcdo.R;
import ua.dp.altermann.abcdo.alt.AltHttp;
import ua.dp.altermann.abcdo.alt.AltLocation;
import ua.dp.altermann.abcdo.alt.AltLog;
import ua.dp.altermann.abcdo.task.TaskFormFragment;

public class MapGeoFragment extends Fragment implements OnMapReadyCallback, LocationListener {
    public static final String TAG = "map";
    public static final String LOG_TAG = "GMap";
    /**
     * Format arguments in order: the URL-encoded address, the device language code, and the region
     * (the SIM country or an empty string).
     */
    public static final String API_GEOCODE_ADDRESS = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%s&language=%s&region=%s";
    protected MainActivity actMain;
    protected Config cnf;
    protected AltLocation al;
    protected GoogleMap map;
    protected MapFragment mapFrag;
    /**
     * circle and marker hold the user's current pick, and selectMarkerId is that marker's id, so a
     * marker click clears only this pick.
     */
    protected Circle circle;
    protected Marker marker;
    /**
     * Stays null until the first location fix. onMapReady uses it to center a map that became
     * ready after a fix, and onLocationChanged uses it to move the camera on the first fix only.
     */
    protected Location currLocation;
    protected String selectMarkerId;
    /**
     * The last submitted search text, which prefills the search dialog.
     */
    protected String searchText;
    /**
     * The SIM country ISO code, refreshed each time the search dialog opens. It is sent as the
     * region only while the country checkbox is checked.
     */
    protected String country;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AltLog.d("App", "MapGeoFragment.onCreate(" + hashCode() + ")");
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // The cast requires the host activity to be a MainActivity.
        actMain = (MainActivity) getActivity();
        cnf = Config.getInstance(actMain);
        actMain.hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AltLog.d("App", "MapGeoFragment.onCreateView(" + hashCode() + ")");
        actMain.setFabMode(MainActivity.FAB_MODE_NONE);
        View v = inflater.inflate(R.layout.frg_map, container, false);

        // Without Play Services only a toast is shown and map stays null, so moveCamera,
        // showAddress and the map type toggle do nothing.
        boolean mapAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(actMain) == ConnectionResult.SUCCESS;
        if (mapAvailable) {
            mapFrag = MapFragment.newInstance();
            getFragmentManager().beginTransaction().replace(R.id.gmap, mapFrag).commit();
            // The map arrives later in onMapReady, and map is null until then.
            mapFrag.getMapAsync(this);
        } else {
            Toast.makeText(actMain, R.string.err_gps_unavailable, Toast.LENGTH_SHORT).show();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AltLog.d("App", "MapGeoFragment.onResume(" + hashCode() + ")");
        try {
            // A new AltLocation is made on every resume. Any exception in this block is only
            // logged.
            al = new AltLocation(actMain, this);
            if (!al.isEnabled()) {
                // The dialog only offers the settings screen. Starting updates below depends on
                // the permissions, not on the user's answer.
                openTurnOnGPSDialog();
            }
            if (ActivityCompat.checkSelfPermission(actMain, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(actMain, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The configured interval is multiplied by 1000 before it is passed on, for
                // example 30 becomes 30000.
                al.start(cnf.getIntervalCheckLoc() * 1000, cnf.getDistanceCheckLoc());
            }
        } catch (Exception e) {
            AltLog.d(LOG_TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AltLog.d("App", "MapGeoFragment.onPause(" + hashCode() + ")");
        al.clear();
    }

    @Override
    public void onDestroy() {
        // al is nulled after end() so the destroyed fragment holds no AltLocation.
        al.end();
        al = null;
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        AltLog.d(LOG_TAG, "OnMapReadyCallback.onMapReady()");
        map = googleMap;
        // The my-location layer is enabled only when both location permissions are granted.
        if (ActivityCompat.checkSelfPermission(actMain, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(actMain, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setZoomControlsEnabled(true);
        // A fix that came before the map was ready centers the camera now.
        if (currLocation != null) {
            moveCamera(currLocation.getLatitude(), currLocation.getLongitude());
        }
        // Map set events
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Only one pick exists at a time, so the previous marker and circle are removed
                // before new ones are drawn.
                if (marker != null) {
                    marker.remove();
                }
                if (circle != null) {
                    circle.remove();
                }
                // The circle radius comes from the configured target radius, which the Maps API
                // reads in meters.
                CircleOptions circleOptions = new CircleOptions().center(latLng)
                        .radius(Config.getInstance(actMain).getTargetRadius())
                        .strokeColor(Color.BLUE)
                        .strokeWidth(2);
                circle = map.addCircle(circleOptions);
                marker = map.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker()));
                selectMarkerId = marker.getId();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                map.animateCamera(cameraUpdate);
                // Coordinates are rounded to 7 decimals: 48.46471234567 times 1e7 rounds to
                // 484647123, and dividing by 1e7 gives 48.4647123. toPlainString writes small
                // values such as 0.00001 as 0.000010 rather than in exponent form.
                double accuracy = Math.pow(10, 7);
                Intent intent = new Intent("position");
                intent.putExtra("geo",
                        BigDecimal.valueOf(Math.round(latLng.latitude * accuracy) / accuracy).toPlainString() + "," +
                                BigDecimal.valueOf(Math.round(latLng.longitude * accuracy) / accuracy).toPlainString());
                // A target fragment must be set before the map is clicked. The "lat,lng" string
                // goes to it with REQUEST_CODE_MAP and result code 1.
                getTargetFragment().onActivityResult(TaskFormFragment.REQUEST_CODE_MAP, 1, intent);
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only the user's picked marker reacts. Task markers and search markers fall
                // through unchanged.
                if (marker.getId().equals(selectMarkerId)) {
                    marker.remove();
                    // An Intent with an empty Uri and no "geo" extra tells the target fragment the
                    // position was cleared.
                    getTargetFragment().onActivityResult(TaskFormFragment.REQUEST_CODE_MAP, 1, new Intent("position", Uri.parse("")));
                    if (circle != null) {
                        circle.remove();
                    }
                }
                // Returning false keeps the map's default marker-click behavior of centering the
                // camera and opening the info window.
                return false;
            }
        });
        // initLoader reuses an existing loader with this id instead of querying again.
        getLoaderManager().initLoader(MainActivity.LOADER_ACTION_ON_MAP, null, new ActionCLoaderCallback(actMain, map));
    }

    protected void moveCamera(double lat, double lng) {
        // Before the map is ready this does nothing. The zoom always comes from the config, not
        // from the current view.
        if (map != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(cnf.getDefaultMapZoom()).build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            map.animateCamera(cameraUpdate);
        }
    }

    public void openTurnOnGPSDialog(){
        AlertDialog.Builder adb = new AlertDialog.Builder(actMain);
        adb.setTitle(R.string.enable_gps_title);
        adb.setMessage(R.string.enable_gps_message);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings screen.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
            }
        });
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    public void openSearchLocationDialog() {
        LayoutInflater inflater = actMain.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dlg_search_address, null, false);
        final EditText etAddress = (EditText) view.findViewById(R.id.etAddress);
        final CheckBox cbCountry = (CheckBox) view.findViewById(R.id.cbCountry);

        // The previous search is prefilled and fully selected, so typing replaces it.
        if (!TextUtils.isEmpty(searchText)) {
            etAddress.setText(searchText);
            etAddress.setSelection(0,searchText.length());
        }

        TelephonyManager tm = (TelephonyManager) actMain.getSystemService(Application.TELEPHONY_SERVICE);
        country = tm.getSimCountryIso();
        AltLog.d(LOG_TAG, "Set country: " + country);
        // The country checkbox is shown and checked only when the SIM reports a country.
        if (!TextUtils.isEmpty(country)) {
            cbCountry.setVisibility(View.VISIBLE);
            cbCountry.setChecked(true);
        }
        
        final DialogInterface.OnClickListener cbAlertDialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts a search, and either button dismisses the
                // dialog.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        searchText = etAddress.getText().toString();
                        requestLocationByAddress(searchText, cbCountry.isChecked());
                        break;
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder adb = new AlertDialog.Builder(actMain);
        adb.setView(view);
        adb.setPositiveButton(R.string.search, cbAlertDialog);
        adb.setNegativeButton(android.R.string.cancel, cbAlertDialog);
        adb.setCancelable(true);
        adb.show();
    }

    public void requestLocationByAddress(String address, boolean with_country) {
        // For example, the address "Main St 1" with the checkbox unchecked gives
        // address=Main%20St%201, the device language such as en, and an empty region.
        final String url = String.format(API_GEOCODE_ADDRESS, Uri.encode(address), Locale.getDefault().getLanguage(), (with_country ? country : ""));
        AltLog.d(LOG_TAG, url);
        AltHttp altHttp = new AltHttp(url, new AltHttp.Callback() {
            @Override
            public void success(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The status is compared ignoring case, and any status other than OK leads to
                    // the unknown-address toast.
                    if (json.getString("status").equalsIgnoreCase("OK")){
                        final JSONArray results = json.getJSONArray("results");
                        // A single result is shown at once. Several results open a single-choice
                        // list with the first item preselected, and an OK status with zero results
                        // gives the no-response toast.
                        if (results.length() == 1) {
                            showAddress(results.getJSONObject(0));
                        } else if (results.length() > 1) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(actMain);
                            adb.setTitle(getResources().getString(R.string.make_choice) + ":");

                            // data keeps the results' order, so the chosen index in the click
                            // handler maps straight back into results.
                            String data[] = new String[results.length()];
                            int i;
                            for(i=0; i < results.length(); i++) {
                                data[i] = results.getJSONObject(i).getString("formatted_address");
                            }
                            adb.setSingleChoiceItems(data, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        showAddress(results.getJSONObject(which));
                                    } catch (JSONException e) {
                                        AltLog.d(LOG_TAG, e.getMessage());
                                    }
                                    dialog.dismiss();
                                }
                            });
                            adb.show();
                        } else {
                            Toast.makeText(actMain, R.string.err_no_response, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // "REQUEST_DENIED", "ZERO_RESULTS", "OVER_QUERY_LIMIT"
                        Toast.makeText(actMain, R.string.err_unknown_address, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key in the response ends here and shows the
                    // no-response toast.
                    AltLog.e(LOG_TAG, e.getMessage());
                    Toast.makeText(actMain, R.string.err_no_response, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(String error) {
                AltLog.e(LOG_TAG, "AltHttp.failure(" + error + ")");
                Toast.makeText(actMain, R.string.err_no_response, Toast.LENGTH_SHORT).show();
            }
        });
        altHttp.execute();
    }

    protected void showAddress(JSONObject result){
        try {
            // Reads geometry.location for lat and lng. Each search adds another blue marker, and
            // nothing here removes earlier ones.
            final JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            if (map != null) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getDouble("lat"), location.getDouble("lng")))
                        .title(result.getString("formatted_address"))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                );
                moveCamera(location.getDouble("lat"), location.getDouble("lng"));
            }
        } catch (JSONException e) {
            AltLog.d(LOG_TAG, e.getMessage());
        }
    }

    /*
    * LocationListener
    * */

    @Override
    public void onLocationChanged(Location location) {
        AltLog.d(LOG_TAG, "GeoLocListener.onLocationChanged(" + location + ")");
        if (location != null) {
            // Only the first fix moves the camera, and later fixes just update currLocation.
            if (currLocation == null){
                moveCamera(location.getLatitude(), location.getLongitude());
            }
            currLocation = location;
            // The same clear() call as in onPause runs after each accepted fix.
            al.clear();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        AltLog.d(LOG_TAG, "GeoLocListener.onProviderEnabled(" + provider + ")");
        // Logs the provider's last known location when it is enabled.
        AltLog.d(LOG_TAG, "  getLastKnownLocation(" + al.getLastLocation(provider) + ")");
    }

    @Override
    public void onProviderDisabled(String provider) {
        AltLog.d(LOG_TAG, "GeoLocListener.onProviderDisabled(" + provider + ")");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        AltLog.d(LOG_TAG, "GeoLocListener.onStatusChanged(" + provider + ", " + status + ", " + extras + ")");
    }

    /*
    * Menu
    * */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item ids must match the cases in onOptionsItemSelected.
        MenuItem miMapType = menu.add(Menu.FIRST, MainActivity.MENU_MAP_TYPE, Menu.NONE+4, R.string.map_type);
        miMapType.setIcon(android.R.drawable.ic_menu_mapmode);
        miMapType.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem miSearchAddress = menu.add(Menu.FIRST, MainActivity.MENU_MAP_SEARCH_ADDRESS, Menu.NONE+5, R.string.search);
        miSearchAddress.setIcon(android.R.drawable.ic_menu_search);
        miSearchAddress.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case MainActivity.MENU_MAP_TYPE:
                if (map != null) {
                    // Satellite switches to normal, and any other type, such as normal or terrain,
                    // switches to satellite.
                    int mapType = map.getMapType();
                    if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                    } else {
                        mapType = GoogleMap.MAP_TYPE_SATELLITE;
                    }
                    map.setMapType(mapType);
                }
                break;
            case MainActivity.MENU_MAP_SEARCH_ADDRESS:
                openSearchLocationDialog();
                break;
        }
        // The superclass result is returned even for the items handled here.
        return super.onOptionsItemSelected(item);
    }
}
