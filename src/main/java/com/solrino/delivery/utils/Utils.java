package com.solrino.delivery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.solrino.modules.listeners.FirebaseFileUploadListener;

import java.io.ByteArrayOutputStream;

/**
 * Small shared helpers for distances, travel times, day names and picture uploads.
 */
public class Utils {

    /**
     * Mean earth radius in kilometres, used by the great-circle distance.
     */
    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * Assumed average delivery speed through town, in kilometres per hour.
     */
    private static final double AVERAGE_CITY_SPEED_KMH = 30.0;

    /**
     * Estimated travel time in minutes between two points: the great-circle distance in kilometres
     * at the average city speed. Callers cast the result to int and apply their own minimum.
     */
    public static double CalculateTravelTime(Context context, double lat1, double lon1, double lat2, double lon2) {
        double kilometres = distance(lat1, lon1, lat2, lon2, "K");
        return kilometres / AVERAGE_CITY_SPEED_KMH * 60.0;
    }

    /**
     * Great-circle (haversine) distance between two points given in degrees. The unit "K" gives
     * kilometres, "N" nautical miles and anything else statute miles. The result does not depend
     * on the order of the two points.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaPhi = Math.toRadians(lat2 - lat1);
        double deltaLambda = Math.toRadians(lon2 - lon1);

        double a = Math.sin(deltaPhi / 2) * Math.sin(deltaPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(deltaLambda / 2) * Math.sin(deltaLambda / 2);
        // Rounding can push a a hair outside 0..1 for (nearly) antipodal points.
        a = Math.min(1.0, Math.max(0.0, a));
        double kilometres = EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        if ("K".equals(unit)) {
            return kilometres;
        } else if ("N".equals(unit)) {
            return kilometres / 1.852;
        }
        return kilometres / 1.609344;
    }

    /**
     * Maps Date.getDay() (0 = Sunday ... 6 = Saturday) to a short day name. Any other value
     * returns null.
     */
    public static String dayString(int dayNumber) {
        String dayName = null;
        switch (dayNumber) {
            case 0:
                dayName = "SUN";
                break;
            case 1:
                dayName = "MON";
                break;
            case 2:
                dayName = "TUE";
                break;
            case 3:
                dayName = "WED";
                break;
            case 4:
                dayName = "THU";
                break;
            case 5:
                dayName = "FRI";
                break;
            case 6:
                dayName = "SAT";
                break;
        }
        return dayName;
    }

    /**
     * Uploads the bitmap as a JPEG named "<millis>.jpg" into the storage folder storageChild, then
     * asks for its download URL. The listener gets onFileUploaded(downloadUrl, fileName), or
     * onFileUploadFailed with the error message when either step fails.
     */
    public static void UploadImageToFirebase(Context context, Bitmap bitmap, String storageChild,
                                             final FirebaseFileUploadListener firebaseFileUploadListener) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        byte[] bytes = outputStream.toByteArray();

        final String fileName = System.currentTimeMillis() + ".jpg";
        final StorageReference fileReference = FirebaseStorage.getInstance().getReference()
                .child(storageChild).child(fileName);

        final OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                firebaseFileUploadListener.onFileUploadFailed(e.getMessage());
            }
        };
        fileReference.putBytes(bytes).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                fileReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        firebaseFileUploadListener.onFileUploaded(uri.toString(), fileName);
                    }
                }).addOnFailureListener(onFailureListener);
            }
        }).addOnFailureListener(onFailureListener);
    }
}
