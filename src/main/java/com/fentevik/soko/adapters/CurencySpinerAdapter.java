/*
 * Supplies currency choices to a spinner from a map keyed by Integer, showing each as its
 * alphabetic code followed by the currency name in parentheses.
 */
package com.fentevik.soko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrino.modules.CurrencyData;
import com.fentevik.soko.R;

import java.util.HashMap;

public class CurencySpinerAdapter extends BaseAdapter {

    HashMap<Integer, CurrencyData> currencyDataHashMap = new HashMap<>();
    Context context ;


    public CurencySpinerAdapter(Context context, HashMap<Integer, CurrencyData> currencyDataHashMap) {

        this.context = context;
        this.currencyDataHashMap = currencyDataHashMap;
    }

    @Override
    public int getCount() {
        return currencyDataHashMap.size();
    }

    @Override
    public Object getItem(int position) {
        // The position is boxed and used as a map key, so keys must run from 0 to size minus 1;
        // any other position returns null.
        return currencyDataHashMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated for every position; convertView is not reused.
        View view = inflater.inflate(R.layout.curency_spinner_item, parent, false);

        TextView txtCurrency = (TextView) view.findViewById(R.id.txtCurrency);
        CurrencyData currencyData = (CurrencyData) getItem(position);

        // The item may be missing; each part then stays empty
        String code = "";
        String currency = "";
        try {
            code = currencyData.AlphabeticCode;
        }catch (Exception e){}
        try {
            currency = currencyData.Currency;
        }catch (Exception e){}

        // E.g. code EUR and currency Euro give EUR (Euro); a missing item gives just a space and
        // empty parentheses.
        txtCurrency.setText(code + " (" + currency + ")");


        return  view;

    }
}
