/*
 * Shows one delivery order on a map, with markers for its departure point, its destination and the
 * delivery person's latest position, plus a drawn route between departure and destination.
 * onCreate reads the order from the intent, createLayers adds the three marker overlays on top of
 * the inherited tile layer, and each onResume places the fixed markers, starts a route request and
 * subscribes to position updates. Each position update moves the delivery marker, recentres the
 * map and refreshes the two distance labels and the last-update time, day and date labels.
 */
package com.solrino.delivery.activities;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.solrino.modules.listeners.DeliveryGuyPositionListener;
import com.solrino.modules.listeners.MapPolyLineListener;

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

public class DeliveryTrackerActivity extends DownloadLayerViewerAdmin {

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private SwipeButton enableButton;
    private Polyline pointsPolyline;
    private Polyline polyline;
    /**
     * Replaced in onCreate by the order from the intent extras; every later method reads
     * departurePosition, destinationPosition and deliveryGuy from it.
     */
    private OrderRequest orderRequest = new OrderRequest();
    private TextView departureDistanceTextView, destinationDistanceTextView;
    private String direction;
    private TextView tvDayOfWeek, tvDateTrip, tvTimeTrip;
    private MapPolyLineListener depAndDestPolyLineListener;
    private MapPolyLineListener deliveryPolyLineListener;
    private MyLocationOverlay deliveryGuyLocationOverlay;
    private MyLocationOverlay departureLocationOverlay;
    private MyLocationOverlay destinationLocationOverlay;
    private DeliveryGuyPositionListener deliveryGuyPositionListener;

    /**
     * Builds a mapsforge paint from an ARGB int, a stroke width in pixels and a fill or stroke
     * style, so the marker circles can share one setup.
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
        // orderRequest is only read from onResume onwards, which Android calls after onCreate, so
        // the positions are set before any marker is placed.
        super.onCreate(savedInstanceState);


        Bundle bundle = getIntent().getExtras();
        orderRequest = (OrderRequest) bundle.getSerializable(Constants.ADMIN_PARAMS);
        direction = (String) bundle.getSerializable("direction");

        tvDayOfWeek = findViewById(R.id.tvDayOfWeek);
        tvDateTrip = findViewById(R.id.tvDateTrip);
        tvTimeTrip = findViewById(R.id.tvTimeTrip);

        // Request code 1 is matched by the case 1 branch in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(DeliveryTrackerActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.CALL_PHONE},
                1);

        enableButton = findViewById(R.id.swipe_btn);
        enableButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {

            }
        });

        departureDistanceTextView = findViewById(R.id.departureDistanceTextView);
        destinationDistanceTextView = findViewById(R.id.destinationDistanceTextView);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, so the toast reflects the storage permission,
                // which is first in the request array; an empty array (an interrupted request)
                // also shows it.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(DeliveryTrackerActivity.this, "You may encounter errors in future.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void createLayers () {
        // Calling super first adds the tile download layer before the overlays, so the markers are
        // drawn over the map tiles.
        super.createLayers();

        final AndroidBitmap departurePointBitmap = new AndroidBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_context_marker_blue));
        final AndroidBitmap arrivalPointBitmap = new AndroidBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_context_marker_red));
        final AndroidBitmap deliveryBoyPointBitmap = new AndroidBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_maps_indicator_current_position));

        // createColor takes alpha, red, green, blue: alpha 48 gives a faint translucent blue fill,
        // while alpha 160 gives a more solid blue outline 2 pixels wide.
        final Paint circleFill = getPaint(AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255), 0, Style.FILL);
        final Paint circleStroke = getPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255), 2, Style.STROKE);

        // Each overlay has its own circle, with the same paints.
        final Circle circle = new Circle(null, 0, circleFill, circleStroke);

        // Each marker starts with a null position and zero offsets; it stays hidden until
        // setPosition is called from PositionDepartureAndDestination or from the position
        // listener.
        Marker markerArrivalPoint = new Marker(null, arrivalPointBitmap, 0, 0);
        destinationLocationOverlay = new MyLocationOverlay(markerArrivalPoint, circle);
        mapView.getLayerManager().getLayers().add(destinationLocationOverlay);

        Marker markerDeparturePoint = new Marker(null, departurePointBitmap, 0, 0);
        departureLocationOverlay = new MyLocationOverlay(markerDeparturePoint, new Circle(null, 0, circleFill, circleStroke));
        mapView.getLayerManager().getLayers().add(departureLocationOverlay);

        Marker markerDeliveryGuyPoint = new Marker(null, deliveryBoyPointBitmap, 0, 0);
        deliveryGuyLocationOverlay = new MyLocationOverlay(markerDeliveryGuyPoint, new Circle(null, 0, circleFill, circleStroke));
        // Added last, the delivery person's overlay is drawn above both fixed points when they
        // overlap.
        mapView.getLayerManager().getLayers().add(deliveryGuyLocationOverlay);

        // Starting zoom only; the first position update changes it to 15.
        mapView.setZoomLevel((byte) 18);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so each return to the activity reads the delivery person's
        // position once more and requests the route again; onPause took the last route away.
        PositionDepartureAndDestination();
    }

    @Override
    public void onPause() {
        // The next resume draws the route again, so this one leaves the map.
        mapView.getLayerManager().getLayers().remove(pointsPolyline);
        super.onPause();
    }

    /**
     * Relies on createLayers having built the overlays and on orderRequest holding both positions;
     * a missing position throws a NullPointerException here.
     */
    private void PositionDepartureAndDestination() {

        // The third argument is the accuracy that sizes the circle around the marker; 9 is a fixed
        // value because these points are not measured fixes.
        destinationLocationOverlay.setPosition(orderRequest.destinationPosition.latitude,
                orderRequest.destinationPosition.longitude, 9);

        departureLocationOverlay.setPosition(orderRequest.departurePosition.latitude,
                orderRequest.departurePosition.longitude, 9);

        depAndDestPolyLineListener = new MapPolyLineListener() {
            @Override
            public void onPolyLineReady(Polyline polyline) {
                mapView.getLayerManager().getLayers().add(polyline);
            }
        };

        deliveryPolyLineListener = new MapPolyLineListener() {
            @Override
            public void onPolyLineReady(Polyline line) {
                mapView.getLayerManager().getLayers().add(line);
            }
        };

        // Red dashed route line, 8 pixels wide, with 25-pixel dashes and 15-pixel gaps.
        Paint paintPolyLine = AndroidGraphicFactory.INSTANCE.createPaint();
        paintPolyLine.setColor(AndroidGraphicFactory.INSTANCE.createColor(Color.RED));
        paintPolyLine.setStyle(Style.STROKE);
        paintPolyLine.setDashPathEffect(new float[]{25, 15});
        paintPolyLine.setStrokeWidth(8);

        // Kept in a field so onPause can take this line off the map before the next resume builds
        // a new one.
        pointsPolyline = new Polyline(paintPolyLine, AndroidGraphicFactory.INSTANCE);

        // The route request gets the destination first and the departure second, and receives the
        // empty polyline and the listener that adds the finished line to the map.
        GetDirectionsAsync directionRetriever = new GetDirectionsAsync(getString(R.string.googleMapsApiKey),

                new LatLng(orderRequest.destinationPosition.latitude,
                        orderRequest.destinationPosition.longitude),
                new LatLng(orderRequest.departurePosition.latitude,
                        orderRequest.departurePosition.longitude),
                pointsPolyline, depAndDestPolyLineListener);

        directionRetriever.execute();

        deliveryGuyPositionListener = new DeliveryGuyPositionListener() {
            @Override
            public void onPositionChanged(Position position) {

                // Null updates are skipped, and any exception during the update is caught and
                // printed so that one bad update does not stop the listener.
                if (position != null) {
                    try {
                        deliveryGuyLocationOverlay.setPosition(position.latitude, position.longitude,
                                position.accuracy);
                        // Every update recentres on the delivery person and resets zoom to 15,
                        // undoing any pan or zoom the user made since the last update.
                        mapView.setCenter(new LatLong(position.latitude, position.longitude));
                        mapView.setZoomLevel((byte) 15);

                        double departureDistance = Utils.distance(position.latitude, position.longitude,
                                orderRequest.departurePosition.latitude,
                                orderRequest.departurePosition.longitude, "K");

                        double destinationDistance = Utils.distance(orderRequest.destinationPosition.latitude,
                                orderRequest.destinationPosition.longitude,
                                position.latitude, position.longitude, "K");

                        // Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, and
                        // divides back to 3.14, shown as "3.14km apart".
                        departureDistanceTextView.setText(Math.round(departureDistance*100)/100.0 + "km apart");
                        destinationDistanceTextView.setText(Math.round(destinationDistance*100)/100.0 + "km apart");

                        // Both formats use the device's default locale and time zone, so the
                        // labels show local time for the position's last update timestamp.
                        @SuppressLint("SimpleDateFormat") DateFormat timeFormat = new SimpleDateFormat("HH:mm");
                        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy");
                        Date time = new Date(position.lastUpdateTimeMillis);
                        String strDate = dateFormat.format(time);
                        String strTime = timeFormat.format(time);

                        tvTimeTrip.setText(strTime);
                        tvDateTrip.setText(strDate);
                        // Date.getDay returns 0 for Sunday through 6 for Saturday; that index is
                        // what Utils.dayString receives.
                        tvDayOfWeek.setText(Utils.dayString(time.getDay()));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String error) {
                // TAG is inherited from DownloadLayerViewerAdmin.
                Log.e(TAG, error);
            }
        };

        // Starts delivery of position updates for the order's delivery person to the listener
        // built above.
        Profile.checkDeliveryGuyLatestPosition(orderRequest.deliveryGuy, deliveryGuyPositionListener);

    }

}
