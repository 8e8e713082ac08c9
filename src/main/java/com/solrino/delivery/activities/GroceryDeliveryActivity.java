/*
 * Shows one grocery order on a map: the store, the delivery address and the courier each get a
 * marker, a dashed route is drawn between store and address, and labels give the courier's
 * distance to both and the time of their last position. onCreate takes the order from the intent
 * extras and builds the settings listener, and createLayers adds the three overlays. Each onResume
 * starts a settings read whose ready callback runs PositionDepartureAndDestination, which needs
 * both the overlays and the settings in place. That method places the two fixed markers, requests
 * the route asynchronously and asks for the courier's latest position. onPause removes the route
 * so the next resume can add a fresh one.
 */
package com.solrino.delivery.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.delivery.R;
import com.solrino.delivery.constants.Constants;
import com.solrino.delivery.utils.GetDirectionsAsync;
import com.solrino.delivery.utils.Utils;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Position;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.DeliveryGuyPositionListener;
import com.solrino.modules.listeners.MapPolyLineListener;
import com.solrino.modules.listeners.PaymentsListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.android.layers.MyLocationOverlay;
import org.mapsforge.core.model.LatLong;
import mobi.yellowbird.swipebtn.OnStateChangeListener;
import mobi.yellowbird.swipebtn.SwipeButton;

public class GroceryDeliveryActivity extends DownloadLayerViewerAdmin {

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private TextView tvDayOfWeek;
    private TextView tvDateTrip;
    private TextView tvTimeTrip;
    private MyLocationOverlay deliveryGuyLocationOverlay;
    private DeliveryGuyPositionListener deliveryGuyPositionListener;
    /**
     * Replaced in onCreate by the order passed in the intent; the delivery address and courier id
     * used later come from it.
     */
    private OrderRequest orderRequest = new OrderRequest();
    private String direction;
    private SwipeButton enableButton;
    private TextView departureDistanceTextView;
    private TextView destinationDistanceTextView;
    private MyLocationOverlay departureLocationOverlay;
    private MyLocationOverlay destinationLocationOverlay;
    private MapPolyLineListener deliveryPolyLineListener;
    private Polyline polyline;
    private MapPolyLineListener depAndDestPolyLineListener;
    /**
     * The route between store and delivery address, rebuilt on every settings read; null until the
     * first read, which onPause checks before removing it.
     */
    private Polyline pointsPolyline;
    private PaymentsListener paymentsListener;
    /**
     * Filled by onPaymentsReady; its storeLocation gives the departure point for the marker, the
     * route and the courier's store distance.
     */
    Settings settings;

    /**
     * Builds one mapsforge paint from a colour, stroke width and style; createLayers uses it for
     * the fill and outline shared by all three overlay circles.
     */
    private static Paint getPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The order must arrive as a Serializable under Constants.ADMIN_PARAMS.
        orderRequest = (OrderRequest) extras.getSerializable(Constants.ADMIN_PARAMS);
        direction = (String) (extras.getSerializable("direction"));

        tvDayOfWeek = (TextView) findViewById(R.id.tvDayOfWeek);
        tvDateTrip = (TextView) findViewById(R.id.tvDateTrip);
        tvTimeTrip = (TextView) findViewById(R.id.tvTimeTrip);

        // Request code 1 is the one matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(GroceryDeliveryActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.CALL_PHONE}, 1);

        enableButton = (SwipeButton) findViewById(R.id.swipe_btn);

        enableButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
            }
        });
        departureDistanceTextView = (TextView) findViewById(R.id.departureDistanceTextView);
        destinationDistanceTextView = (TextView) findViewById(R.id.destinationDistanceTextView);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        this.paymentsListener = new PaymentsListener() {

            @Override
            public void onPaymentsFailed(String errorMsg, boolean checkAgain) {
                Log.e("Mapsforge Samples", errorMsg);
            }

            @Override
            public void onPaymentsReady(Settings settings, boolean isLatestFile) {
                // Must be assigned before the call, because PositionDepartureAndDestination and
                // the courier listener read settings.storeLocation.
                GroceryDeliveryActivity.this.settings = settings;
                PositionDepartureAndDestination();

            }

            @Override
            public void onPaymentsUpdated(String path) {
            }
        };
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            // Only grantResults[0], the storage permission, is checked; a denial or a cancelled
            // request (empty array) shows the toast, and the results for the other two permissions
            // are ignored.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                } else {
                    Toast.makeText(GroceryDeliveryActivity.this, "You may encounter errors in future.", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }
    @Override
    protected void createLayers() {
        // Base layers are added first; the overlays added after them are drawn above, and the
        // courier overlay, added last, sits on top of the two fixed markers.
        super.createLayers();

        AndroidBitmap bmdeparture = new AndroidBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_context_marker_blue));
        AndroidBitmap bmdest = new AndroidBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_context_marker_red));
        AndroidBitmap bmHot = new AndroidBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_maps_indicator_current_position));

        // createColor takes alpha, red, green, blue: a faint blue fill at alpha 48 and a stronger
        // blue outline at alpha 160.
        int strokeColor = AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255);
        Paint circleFill = getPaint(strokeColor, 0, Style.FILL);
        strokeColor = AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255);
        Paint circleStroke = getPaint(strokeColor, 2, Style.STROKE);

        // Each overlay below has its own circle, with the same paints.
        Circle circle = new Circle(null, 0, circleFill, circleStroke);


        Marker marker2 = new Marker(null, bmdest, 0, 0);
        this.destinationLocationOverlay = new MyLocationOverlay(marker2, circle);
        this.mapView.getLayerManager().getLayers().add(this.destinationLocationOverlay);

        Marker marker1 = new Marker(null, bmdeparture, 0, 0);
        this.departureLocationOverlay = new MyLocationOverlay(marker1, new Circle(null, 0, circleFill, circleStroke));
        this.mapView.getLayerManager().getLayers().add(this.departureLocationOverlay);


        Marker marker3 = new Marker(null, bmHot, 0, 0);
        this.deliveryGuyLocationOverlay = new MyLocationOverlay(marker3, new Circle(null, 0, circleFill, circleStroke));
        this.mapView.getLayerManager().getLayers().add(this.deliveryGuyLocationOverlay);
        // Starting zoom; each courier position update switches it to 15.
        mapView.setZoomLevel((byte) 18);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Each successful read calls PositionDepartureAndDestination again,
        // which reads the courier's position once more and requests the route again; onPause
        // took the last route away.
        Settings.ReadSystemPayments(paymentsListener);


    }

    @Override
    public void onPause() {
        // The next resume draws the route again, so this one leaves the map (none before the
        // settings are read).
        if (pointsPolyline != null) {
            mapView.getLayerManager().getLayers().remove(pointsPolyline);
        }
        super.onPause();
    }
    private void PositionDepartureAndDestination(){
        // The third argument is the accuracy, which sets the overlay circle's radius, so each
        // fixed marker gets a small fixed ring.
        this.destinationLocationOverlay.setPosition(this.orderRequest.deliveryAddress.latitude, this.orderRequest.deliveryAddress.longitude, 9);
        this.departureLocationOverlay.setPosition(this.settings.storeLocation.getLatitude(),this.settings.storeLocation.getLongitude(), 9);
        // Its callback adds the finished route to the map; the same listener instance is handed to
        // the directions request below.
        this.depAndDestPolyLineListener = new MapPolyLineListener() {

            @Override
            public void onPolyLineReady(Polyline polyline) {
                mapView.getLayerManager().getLayers().add(polyline);
            }
        };
        this.deliveryPolyLineListener = new MapPolyLineListener() {

            @Override
            public void onPolyLineReady(Polyline polyline) {
                mapView.getLayerManager().getLayers().add(polyline);
            }
        };


        // Red dashed stroke, 8 px wide, with 25 px dashes and 15 px gaps.
        final Paint polylinePaint = AndroidGraphicFactory.INSTANCE.createPaint();
        polylinePaint.setColor(AndroidGraphicFactory.INSTANCE.createColor(Color.RED));
        polylinePaint.setStyle(Style.STROKE);
        polylinePaint.setDashPathEffect(new float[]{25, 15});
        polylinePaint.setStrokeWidth(8);

        // Created empty here and filled by the directions request; the field always points to the
        // latest route, which is the one onPause removes.
        this.pointsPolyline = new Polyline(polylinePaint, AndroidGraphicFactory.INSTANCE);

        // Passes the delivery address first and the store second, plus the empty polyline and the
        // listener that puts it on the map once ready.
        GetDirectionsAsync getDirectionsAsync = new GetDirectionsAsync(this.getString(R.string.googleMapsApiKey), new LatLng(this.orderRequest.deliveryAddress.latitude, this.orderRequest.deliveryAddress.longitude), new LatLng(this.settings.storeLocation.getLatitude(),this.settings.storeLocation.getLongitude()), this.pointsPolyline, this.depAndDestPolyLineListener);
        getDirectionsAsync.execute();

        deliveryGuyPositionListener = new DeliveryGuyPositionListener() {
            @Override
            public void onPositionChanged(Position point) {
                // A null position is skipped, leaving the courier marker and labels as they were.
                if (point != null) {
                    // Any exception during the update is printed, and the labels not yet set keep
                    // their old text.
                    try {
                        deliveryGuyLocationOverlay.setPosition(point.latitude,point.longitude, point.accuracy);
                        // The map is recentred on the courier at every update, overriding any
                        // panning the user did.
                        mapView.setCenter(new LatLong(point.latitude, point.longitude));
                        mapView.setZoomLevel((byte) 15);

                        // Both results are treated as kilometres, from the courier to the store
                        // and from the delivery address to the courier.
                        double departureDistKm = Utils.distance(point.latitude, point.longitude, settings.storeLocation.getLatitude(), settings.storeLocation.getLongitude(), "K");
                        double destinationDistKm = Utils.distance(orderRequest.deliveryAddress.latitude, orderRequest.deliveryAddress.longitude, point.latitude, point.longitude, "K");

                        // Rounds to two decimals: 3.14159 km gives round(314.159) = 314, then
                        // 3.14, shown as "3.14km apart".
                        departureDistanceTextView.setText("" + (Math.round(departureDistKm * 100) / 100.0) + "km apart");
                        destinationDistanceTextView.setText("" + (Math.round(destinationDistKm * 100) / 100.0) + "km apart");

                        // The clock time of the last update is shown, in the device's default
                        // time zone.
                        DateFormat timeFormat = new SimpleDateFormat("HH:mm");
                        // Day, short month name and four-digit year.
                        DateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy");
                        Date date = new Date(point.lastUpdateTimeMillis);
                        String _dateTrip = dateFormat.format(date);
                        String _timeTrip = timeFormat.format(date);
                        tvTimeTrip.setText(_timeTrip);
                        tvDateTrip.setText(_dateTrip);
                        // Date.getDay gives 0 for Sunday through 6 for Saturday in the default
                        // time zone, and Utils.dayString turns it into the label.
                        tvDayOfWeek.setText(Utils.dayString(date.getDay()));
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                Log.e("Mapsforge Samples", errorMsg);
            }
        };

        // Looks up the courier named in the order; positions arrive through the listener above.
        Profile.checkDeliveryGuyLatestPosition(this.orderRequest.deliveryGuy, deliveryGuyPositionListener);



    }
}
