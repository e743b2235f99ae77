/*
 * Shows a map with the estimated position of the serving cell and the device's live position,
 * joined by a line labelled with the distance between them. onCreate only prepares the screen and
 * asks for the map. All map work starts in onMapReady: it sends one cell-tower query, built from
 * the shared MyApp state, to a geolocation service and polls the reply on a Timer, while fused
 * location updates track the device. The two results can arrive in either order and share the
 * marker, polyline and label fields. Whichever arrives second draws the line, then SetLine fits
 * the camera and CreateDistanceLabel places a rotated label at the midpoint.
 */
package pl.eldazo.huactrlpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.SphericalUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Source of the cell fields read in onMapReady (currentBand, currentEnbid, plmn, cell, lac,
     * rssi, netType2, ispName) and of keepScreenOn.
     */
    private MyApp app;
    private GoogleMap mMap;
    private FloatingActionButton btnCloseMap;
    /**
     * Options of the cell marker; null until the first parsed geolocation reply, and its position
     * is the cell end of the line and label.
     */
    private MarkerOptions cellMarker;
    /**
     * Options of the device marker; null until the first fix, then each fix writes its position
     * here so the cell path and the label can read it.
     */
    private MarkerOptions youMarker;
    /**
     * Holds the two line ends; SetLine reads points 0 and 1, so it must hold exactly two. The cell
     * path stores (cell, device) and the location path (device, cell), which changes neither
     * distance nor bounds.
     */
    private PolylineOptions line;
    private Marker you;
    /**
     * Polyline on the map; the location path pushes each new pair of points into it.
     */
    private Polyline drawn;
    /**
     * Distance label, added by the first CreateDistanceLabel call and then moved and re-iconed.
     */
    private Marker labelMarker;
    private Activity activity;

    boolean permissionAccessCoarseLocationApproved = false;

    /**
     * Created in onMapReady, so null until the map is ready.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Nothing that needs the map can run here, because the map arrives later through onMapReady.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        activity = this;
        app = (MyApp) getApplication();
        if (app.keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        btnCloseMap = findViewById(R.id.btnCloseMap);
        btnCloseMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }
    /**
     * Starts both data sources: one cell geolocation request when enough cell data and a network
     * exist, and continuous high-accuracy device updates when a location permission is held.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Requires non-empty currentBand and currentEnbid, a plmn longer than two characters and
        // an active network; otherwise only a toast is shown, and the device path below still
        // runs.
        if (!app.currentBand.equals("") && !app.currentEnbid.equals("") && app.plmn!=null && app.plmn.length()>2 && checkOnline()) {
            // The first three digits are the country code and the rest the network code; parsing
            // the rest as an int drops leading zeros, e.g. plmn "26002" gives mcc "260" and mnc
            // "2".
            String mcc = app.plmn.substring(0, 3);
            String mnc = "" + Integer.parseInt(app.plmn.substring(3));
            String cellJson;
            // Builds the single cell-tower entry by string formatting, with unquoted keys, app
            // values inserted as-is and age fixed at 0.
            cellJson = "{";
            cellJson += String.format("cellId:%s,", app.cell);
            cellJson += String.format("locationAreaCode:%s,", app.lac);
            cellJson += String.format("mobileCountryCode:%s,", mcc);
            cellJson += String.format("mobileNetworkCode:%s,", mnc);
            cellJson += "age: 0,";
            cellJson += String.format("signalStrength:%s", app.rssi);
            cellJson += "}";

            String cellQuery ="{";
            cellQuery += String.format("homeMobileCountryCode:%s,", mcc);
            cellQuery += String.format("homeMobileNetworkCode:%s,", mnc);
            // radioType is sent only when netType2 is known, with any "+" removed, e.g. "LTE+"
            // becomes "LTE".
            cellQuery += app.netType2!=null ? String.format("radioType:\"%s\",", app.netType2.replace("+","")) : "";
            cellQuery += String.format("carrier:\"%s\",", app.ispName);
            // Asks the service not to fall back to the requester's IP address.
            cellQuery += "considerIp:\"false\",";
            cellQuery += String.format("cellTowers:[%s]}", cellJson);

            // The task gets the whole query as its body; an unknown radio type only shows a
            // warning and the request is still sent.
            DownloadTask task = new DownloadTask(activity, cellQuery);
            if (app.netType2==null)
                Toast.makeText(activity, getResources().getString(R.string.cant_determine_radio_type), Toast.LENGTH_LONG).show();
            task.execute(String.format("https://www.googleapis.com/geolocation/v1/geolocate?key=%s", getResources().getString(R.string.google_maps_key)));
            try {
                // The value of get() is discarded and its exceptions ignored; the timer below
                // reads the outcome from the task's HttpResult and Bytes fields.
                task.get();
            } catch (Exception ex) {
            }

            // Polls every 500 ms after a 1 s delay, stopping on the first non-blank body with
            // status below 400 or on any status of 400 or more. It runs off the UI thread, so map
            // and toast work goes through runOnUiThread.
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (task.HttpResult < 400 && task.Bytes != null && task.Bytes.length > 0)
                    {
                        try
                        {
                            // A whitespace-only body leaves the timer running for the next tick.
                            String result = new String(task.Bytes, "UTF-8");
                            if (!result.trim().equals("")) {
                                timer.cancel();
                                timer.purge();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (!result.equals("")){
                                                try {
                                                    // The reply needs a location object with lat and
                                                    // lng; otherwise the raw reply and the parse message
                                                    // are toasted.
                                                    JSONObject location = new JSONObject(result).getJSONObject("location");
                                                    LatLng cellLocation = new LatLng(location.getDouble("lat"), location.getDouble("lng"));

                                                    if (cellMarker==null) {
                                                        BitmapDescriptor cellIcon = BitmapDescriptorFactory.fromBitmap(getBitmapFromVectorDrawable(activity, R.drawable.ic_baseline_cell_location_24));
                                                        cellMarker = new MarkerOptions()
                                                                .position(cellLocation)
                                                                .title(getResources().getString(R.string.cell))
                                                                .snippet(app.ispName + " ID:" + app.cell)
                                                                .icon(cellIcon);
                                                        mMap.addMarker(cellMarker);
                                                    } else
                                                        cellMarker.position(cellLocation);

                                                    // Without a device fix the camera centres on the
                                                    // cell at zoom 16; once both ends exist the line
                                                    // options are built or refilled, cell first, and
                                                    // SetLine refits view and label.
                                                    if (youMarker == null)
                                                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cellLocation, 16));
                                                    else {
                                                        if (line == null) {
                                                            line = new PolylineOptions()
                                                                    .add(cellLocation, youMarker.getPosition())
                                                                    .color(ContextCompat.getColor(activity, R.color.colorPrimary))
                                                                    .width(5)
                                                                    .jointType(JointType.DEFAULT)
                                                                    .visible(true);
                                                            drawn = mMap.addPolyline(line);
                                                        } else {
                                                            line.getPoints().clear();
                                                            line.add(cellLocation, youMarker.getPosition());
                                                        }
                                                        SetLine();
                                                    }
                                                }catch (Exception ax)
                                                {
                                                    Toast.makeText(getApplicationContext(), result+"\r\n"+ax.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } catch (Exception e) {}
                                    }
                                });
                            }
                        } catch (Exception e){}
                    } else if (task.HttpResult >= 400) {
                        // A status of 400 or more ends polling with a failure toast.
                        timer.cancel();
                        timer.purge();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_retrieve_cell_location), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }, 1000, 500);
        }else{
            // No request or timer is started on this path.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_retrieve_cell_location), Toast.LENGTH_SHORT).show();
        }

        // Fixes in a batch are handled in order, so the last one decides the final positions.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        try {
                            LatLng deviceLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            // The first fix adds the marker; later fixes move both the options and
                            // the marker, keeping youMarker current for the cell path.
                            if (youMarker == null) {
                                BitmapDescriptor youIcon = BitmapDescriptorFactory.fromBitmap(getBitmapFromVectorDrawable(activity, R.drawable.ic_baseline_person_pin_circle_24));
                                youMarker = new MarkerOptions()
                                        .position(deviceLocation)
                                        .title(getResources().getString(R.string.you))
                                        .icon(youIcon);
                                you = mMap.addMarker(youMarker);
                            } else {
                                youMarker.position(deviceLocation);
                                you.setPosition(deviceLocation);
                            }

                            // Until the cell is known the camera follows the device; afterwards
                            // each fix redraws the line and SetLine refits the camera, so both
                            // points stay in view.
                            if (cellMarker == null)
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, 16));
                            else {
                                if (line == null) {
                                    line = new PolylineOptions()
                                            .add(deviceLocation, cellMarker.getPosition())
                                            .color(ContextCompat.getColor(activity, R.color.colorPrimary))
                                            .width(5)
                                            .jointType(JointType.DEFAULT)
                                            .visible(true);
                                    drawn = mMap.addPolyline(line);
                                } else {
                                    line.getPoints().clear();
                                    line.add(deviceLocation, cellMarker.getPosition());
                                    drawn.setPoints(line.getPoints());
                                }
                                SetLine();
                            }
                        } catch (Exception ex) {
                            // A failure on one fix is toasted and the remaining fixes are still
                            // processed.
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
        // Updates start only if fine or coarse permission is already granted; none is requested
        // here, so without one there is no device marker or line.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,null);
    }
    @Override
    protected void onDestroy() {
        // Null when the activity closes before the map was ready.
        if (fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }
    /**
     * Reports online whenever an active network entry exists, without checking that it is
     * connected.
     */
    private boolean checkOnline(){
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni!=null;
    }
    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap, the form
     * BitmapDescriptorFactory takes for marker icons.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < 21) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    /**
     * Needs mMap and a two-point line. Fits both ends with 100 px padding and turns metres into
     * kilometres, or miles when UnitLocale reports Imperial; e.g. 2500 m gives "~2.50 KM" or
     * "~1.55 MI", with the decimal separator of the default locale.
     */
    private void SetLine(){
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(line.getPoints().get(0))
                .include(line.getPoints().get(1))
                .build();
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        float distance = CalculationByDistance(line.getPoints().get(0), line.getPoints().get(1))/1000;
        String units = "KM";
        if (UnitLocale.getDefault()==UnitLocale.Imperial) {
            units = "MI";
            distance = distance * 0.62137f;
        }
        CreateDistanceLabel(String.format("~%.2f %s",distance , units));
    }
    /**
     * Renders the distance_label layout to a bitmap and shows it as one marker at the midpoint
     * between cell and device; both cellMarker and youMarker must be non-null.
     */
    private void CreateDistanceLabel(String text)
    {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.distance_label, null);
        layout.setDrawingCacheEnabled(true);
        // Measuring with UNSPECIFIED gives the layout its natural size, and laying it out at that
        // size is needed before its drawing cache holds anything.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        layout.buildDrawingCache(true);

        TextView tvDistanceLabel = layout.findViewById(R.id.tvDistanceLabel);
        tvDistanceLabel.setText(text);
        Bitmap bitmap = Bitmap.createBitmap(layout.getDrawingCache());
        layout.setDrawingCacheEnabled(false);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

        // Geographic midpoint between the cell and the device
        double dLon = Math.toRadians(youMarker.getPosition().longitude - cellMarker.getPosition().longitude);

        // Spherical midpoint: for cell (0,0) and device (0,10), dLon is 10°, Bx is cos 10°, By is
        // sin 10°, lat3 is 0 and lon3 is atan2(sin 10°, 1 + cos 10°) = 5°, so the label sits at
        // (0,5).
        double Bx = Math.cos(Math.toRadians(youMarker.getPosition().latitude)) * Math.cos(dLon);
        double By = Math.cos(Math.toRadians(youMarker.getPosition().latitude)) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(Math.toRadians(cellMarker.getPosition().latitude)) + Math.sin(Math.toRadians(youMarker.getPosition().latitude)),
                Math.sqrt((Math.cos(Math.toRadians(cellMarker.getPosition().latitude)) + Bx) * (Math.cos(Math.toRadians(cellMarker.getPosition().latitude)) + Bx) + By * By));
        double lon3 = Math.toRadians(cellMarker.getPosition().longitude) + Math.atan2(By, Math.cos(Math.toRadians(cellMarker.getPosition().latitude)) + Bx);

        double degLat = Math.toDegrees(lat3);
        double degLon = Math.toDegrees(lon3);

        // Heading from cell to device, clockwise from north in -180..180; adding 90 means a device
        // due east gives rotation 180.
        double bearing = SphericalUtil.computeHeading(cellMarker.getPosition(), youMarker.getPosition());

        bearing += 90;

        //Add some distance label
        if (labelMarker==null) {
            // Only one label exists; later calls move it and swap its icon.
            labelMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(degLat, degLon))
                    .icon(bitmapDescriptor));
        }else{
            labelMarker.setPosition(new LatLng(degLat, degLon));
            labelMarker.setIcon((bitmapDescriptor));
        }
        labelMarker.setRotation((float) bearing);
    }
    /**
     * Distance in metres from Location.distanceBetween; only the first result slot is requested.
     */
    public float CalculationByDistance(LatLng StartP, LatLng EndP) {
        float[] results = new float[1];
        Location.distanceBetween(StartP.latitude, StartP.longitude,
                EndP.latitude, EndP.longitude, results);

        return results[0];
    }
}
