/*
 * Offers place predictions for typed text and lets the user pick one to hand back to the calling
 * activity. The Filter from getFilter runs autocomplete on a worker thread. autocomplete builds a
 * Places Autocomplete request limited to the adapter's country, reads the JSON reply and turns
 * each prediction into an AutocompleteModule. publishResults then swaps that list into resultList
 * and refreshes the RecyclerView. Tapping a row puts the chosen module in the result intent and
 * finishes the activity. The static autocomplete method reads its API key through a static context
 * that the constructor sets, so an adapter must be built before it is called.
 */
package com.solrino.delivery.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.solrino.delivery.R;
import com.solrino.modules.AutocompleteModule;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesAutocompleteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable {
    private static final String TAG = "GooglePlacesAutocompleteAdapter";
    private static String LOG_TAG = "AT";
    /**
     * Base path of the Places endpoint on the app's web services host. autocomplete appends
     * TYPE_AUTOCOMPLETE and OUT_JSON to it, giving …/maps/api/place/autocomplete/json.
     */
    private static String PLACES_API_BASE = com.solrino.modules.constants.Constants.WEB_SERVICES + "/maps/api/place";
    private static String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static String OUT_JSON = "/json";
    /**
     * Static copy of the most recent constructor's context, kept so the static autocomplete method
     * can read string resources. Each new adapter replaces it.
     */
    private static Context mContext;
    private Context context;
    private Activity activity;
    /**
     * Rows currently shown. publishResults replaces the whole list, and it may be null, in which
     * case getItemCount reports zero.
     */
    private ArrayList<AutocompleteModule> resultList;
    /**
     * Country code sent in the components=country: parameter, so predictions are limited to that
     * country.
     */
    private String countryID;

    public GooglePlacesAutocompleteAdapter(Context context, Activity activity, ArrayList<AutocompleteModule> autocompleteModules, String countryID) {
        this.context = context;
        mContext = context;
        this.activity = activity;
        this.countryID = countryID;
        this.resultList = autocompleteModules;
    }

    @Override
    public int getItemCount() {
        return resultList != null ? resultList.size() : 0;
    }

    public AutocompleteModule getItem(int position) {
        return resultList.get(position);
    }

    @NonNull
    @Override
    public GooglePlacesAutocompleteAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.ui_places_autocomplete_recycler_item, parent, false);
        return new MyViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            // The cast holds because onCreateViewHolder only creates MyViewHolder instances. Any
            // exception here is printed and leaves the row partly bound.
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            AutocompleteModule autocompleteModule = getItem(position);
            myViewHolder.tv_address_details_predicted.setText(autocompleteModule.description);

            // Setting the feature name has its own try, so a failure there does not skip the click
            // listener below.
            try {
                myViewHolder.tv_address_featureName.setText(autocompleteModule.main_text);
            } catch (Exception e) {
                e.printStackTrace();
            }

            myViewHolder.predictedRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked module goes back as the "autocompleteModule" extra with
                    // RESULT_OK. Finishing the activity delivers it to whichever activity started
                    // this one for a result.
                    Intent intent = new Intent();
                    intent.putExtra("autocompleteModule", autocompleteModule);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        TextView tv_address_featureName;
        TextView tv_address_details_predicted;
        RelativeLayout predictedRow;

        public MyViewHolder(View mView) {
            super(mView);
            this.mView = mView;

            tv_address_featureName = mView.findViewById(R.id.tv_address_featureName);
            tv_address_details_predicted = mView.findViewById(R.id.tv_address_details_predicted);
            predictedRow = mView.findViewById(R.id.predictedRow);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_address_featureName.getText() + "'";
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // performFiltering runs on the Filter's worker thread, so the HTTP request stays
                // off the main thread, and resultList is left to publishResults on the main
                // thread. A null constraint returns empty results and leaves resultList untouched.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<AutocompleteModule> predictions = autocomplete(constraint.toString(), countryID);

                    // Assign the data to the FilterResults
                    filterResults.values = predictions;
                    filterResults.count = predictions.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // No predictions (or a failed request) empty the list as well, so no row stays
                // from an earlier query.
                if (constraint != null) {
                    // The unchecked cast matches the ArrayList that performFiltering stores in
                    // values.
                    resultList = (ArrayList<AutocompleteModule>) results.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Builds the request URL. For example, input "main st" with countryID "us" gives
     * …/autocomplete/json?key=…&components=country:us&input=main+st, because URLEncoder turns
     * spaces into plus signs. Returns null when the URL is malformed or the connection fails;
     * otherwise returns a list with one module per parsed prediction.
     */
    public static ArrayList<AutocompleteModule> autocomplete(String input, String countryID) {
        ArrayList<AutocompleteModule> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            String apiKey = mContext.getString(R.string.googleMapsApiKey);
            StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?key=" + apiKey);
            sb.append("&components=country:" + countryID);
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());

            // The API key is masked so it does not end up in the output
            System.out.println("URL: " + url.toString().replace("key=" + apiKey, "key=***"));
            // The connection is wrapped by Firebase Performance Monitoring so the request is
            // recorded. With no method set it is a plain GET.
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            // The reply is read in 1024-char chunks until read returns -1. Each time, only the
            // chars actually read are appended.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Places API", e);
            return null;
        } finally {
            // Runs on every path once a connection was opened, including after a failed read, and
            // before any JSON is parsed.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A reply that is not a JSON object, or that has no predictions array, throws
            // JSONException. That exception is logged below and leaves resultList null.
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the Place descriptions from the results
            resultList = new ArrayList<>(predsJsonArray.length());
            // description and place_id are required. If either is missing, the JSONException ends
            // the loop and the modules added so far are returned.
            for (int i = 0; i < predsJsonArray.length(); i++) {
                AutocompleteModule autocompleteModule = new AutocompleteModule();
                autocompleteModule.description = predsJsonArray.getJSONObject(i).getString("description");
                autocompleteModule.place_id = predsJsonArray.getJSONObject(i).getString("place_id");

                // main_text and distance_meters are optional. Each is read in its own try, so a
                // missing field only leaves that member unset.
                try {
                    autocompleteModule.main_text = predsJsonArray.getJSONObject(i).getJSONObject("structured_formatting").getString("main_text");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    autocompleteModule.distance_meters = predsJsonArray.getJSONObject(i).getDouble("distance_meters");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                resultList.add(autocompleteModule);

                Log.e("Auto Complete", predsJsonArray.getJSONObject(i).getString("description"));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return resultList;
    }
}
