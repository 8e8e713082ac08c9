/*
 * Lists payment transactions in a RecyclerView, one row per element of the given list, in list
 * order. Each bind sets the status icon at once, then asks Settings for the system payment
 * settings. It fills amount, purpose, method and date only when they arrive, because the amount
 * needs the settings' currency. The row's tag records which transaction it shows, so a late answer
 * for a recycled row is dropped.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrino.modules.Settings;
import com.solrino.modules.Transaction;
import com.solrino.modules.listeners.PaymentsListener;
import com.fentevik.soko.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TransactionsRecyclerViewAdapter extends RecyclerView.Adapter<TransactionsRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "TransactionsRecyclerViewAdapter";
    private Context context;
    /**
     * Both the row count and the per-position lookup read this list directly.
     */
    private ArrayList<Transaction> transactionArrayList;

    public TransactionsRecyclerViewAdapter(Context context, ArrayList<Transaction> transactionArrayList) {
        this.context = context;
        this.transactionArrayList = transactionArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.transaction_history_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return transactionArrayList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Transaction t = transactionArrayList.get(position);
        final String id = t.id;
        final String userID = t.userID;
        final String gatewayMessage = t.gatewayMessage;
        final long stamp = t.publishTimeMillis;
        final String key = t.key;
        final String paymentMethod = t.paymentMethod;
        final String purpose = t.purpose;
        final String status = t.status;
        final double amount = t.amount;

        // Only the exact, case-sensitive status complete shows the success image; any other value
        // shows the failure image, and a null status throws.
        if (status.equals("complete"))
            holder.transactionStatusImage.setImageResource(R.mipmap.sussesful_order);
        else
            holder.transactionStatusImage.setImageResource(R.mipmap.failed_order);

        // Settings are read again on every bind because they supply the currency. The text fields
        // are filled only when they arrive, and only if the row still shows this transaction (its
        // tag); on failure the error is only logged.
        holder.mView.setTag(t);
        Settings.ReadSystemPayments(new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings systemSettings, boolean amISystemAdmin) {
                // If the holder was rebound to another transaction before the settings arrived,
                // the tag no longer matches and this answer is ignored.
                if (holder.mView.getTag() != t) return;
                try {
                    // Currency prefixes the amount with no space, so currency X and amount 12.5
                    // give X12.5.
                    holder.transactionAmount.setText(systemSettings.currency + amount);
                    holder.paymentType.setText(purpose + " (" + paymentMethod + ")");
                    Date date = new Date(stamp);
                    // Month and day are padded to two digits, using the device's default time
                    // zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    String dateString = dateFormat.format(date);
                    holder.transactionDate.setText(dateString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onPaymentsFailed(String msg, boolean amISystemAdmin) {
                // Nothing is shown on failure, so the text fields keep whatever an earlier bind
                // set.
                Log.e(TAG, msg);
            }

            @Override
            public void onPaymentsUpdated(String msg) {

            }
        });


    }

    /**
     * Looks up the four views once per inflated row; mView also carries the tag that the bind
     * compares against.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        ImageView transactionStatusImage;
        TextView transactionAmount;
        TextView paymentType;
        TextView transactionDate;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            this.transactionStatusImage = (ImageView) view.findViewById(R.id.transactionStatusImage);
            this.transactionAmount = (TextView) view.findViewById(R.id.transactionAmount);
            this.transactionDate = (TextView) view.findViewById(R.id.transactionDate);
            this.paymentType = (TextView) view.findViewById(R.id.paymentType);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + transactionAmount.getText() + "'";
        }
    }
}
