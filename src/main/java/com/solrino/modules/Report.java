/*
 * Submits a report about a contact to Firestore, stored in the CONTACTS_REPORTS collection as a
 * document whose id is the report's own id. The write runs asynchronously, and its outcome goes to
 * a ReportListener.
 */
package com.solrino.modules;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrino.modules.listeners.ReportListener;

import java.io.Serializable;

public class Report implements Serializable {

    public static String KeyTable = "Settings";

    private static final String TAG = Report.class.getSimpleName();

    public String id;
    public String message;
    public String accusedID;
    public String accuserID;



    /**
     * set replaces any document already stored under report.id, so two reports with the same id
     * keep only the later one. A null id throws when the document is addressed, before any
     * listener is attached.
     */
    public static void AddContactReport(Report report, final ReportListener reportListener){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String collectionKey="CONTACTS_REPORTS";

        db.collection(collectionKey).document(report.id)
                .set(report)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot successfully written!");
                        reportListener.onReportSubmitted("Report successfully submitted!");

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error writing document", e);
                        reportListener.onReportFailed("Error Submitting report");
                    }
                });
    }

}
