package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrino.modules.Settings;
import com.solrino.modules.listeners.PaymentsListener;
import com.fentevik.soko.R;

/**
 * One plain page of the account screen (terms, privacy policy, about, contact us): the title and
 * text string resources its destination passes as "title" and "text". With "contact" set it also
 * shows the company email and phone that the settings hold.
 */
public class InfoPageFragment extends Fragment {

    private TextView pageContact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info_page, container, false);
        TextView pageTitle = rootView.findViewById(R.id.pageTitle);
        TextView pageText = rootView.findViewById(R.id.pageText);
        pageContact = rootView.findViewById(R.id.pageContact);

        Bundle arguments = requireArguments();
        pageTitle.setText(arguments.getInt("title"));
        pageText.setText(arguments.getInt("text"));

        if (arguments.getBoolean("contact")) {
            Settings.ReadSystemPayments(new PaymentsListener() {
                @Override
                public void onPaymentsReady(Settings settings, boolean isChanged) {
                    pageContact.setText(pageContact.getContext().getString(R.string.account_page_contact_details,
                            settings.companyEmail, settings.companyPhone));
                    pageContact.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPaymentsUpdated(String feedback) {

                }

                @Override
                public void onPaymentsFailed(String fault, boolean is) {
                    Toast.makeText(pageContact.getContext(), fault, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return rootView;
    }
}
