/*
 * Lists the signed-in user's transactions. onCreateView only prepares the list view and the
 * callback. Each onResume checks the current Firebase user. Without one, it shows a dialog that
 * cannot be dismissed, offering either login or a return home. Otherwise
 * Transaction.LoadUserTransactions delivers a list, which is shown through a freshly built
 * adapter.
 */
package com.fentevik.soko.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.modules.Transaction;
import com.solrino.modules.listeners.TransactionListener;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.LoginActivity;
import com.fentevik.soko.adapters.TransactionsRecyclerViewAdapter;

import java.util.ArrayList;

public class MyTransactions extends Fragment {
    private ArrayList<Transaction> transactionArrayList = new ArrayList<>();
    RecyclerView transactionsRecyclerView;
    private NavController navController;
    FirebaseAuth mAuth ;
    FirebaseUser currentUser ;
    TransactionListener transactionListener;
    AlertDialog.Builder builder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_transactions, container, false);
        transactionsRecyclerView = root.findViewById(R.id.transactionsRecyclerView);
        navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        // Only the ready and fail callbacks act here. Ready rebuilds the list view with the
        // delivered transactions, and fail shows the error as a toast.
        transactionListener = new TransactionListener() {
            @Override
            public void onTransactionComplete(String error, boolean isCurrent) {

            }

            @Override
            public void onTransactionsReady(ArrayList<Transaction> transactions) {
                // Empties the previous list object before the field is pointed at the newly
                // delivered list, which the new adapter then receives.
                transactionArrayList.clear();
                transactionArrayList=transactions;
                transactionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                TransactionsRecyclerViewAdapter transactionRecyclerViewAdapter = new TransactionsRecyclerViewAdapter(getContext(),transactionArrayList);
                transactionsRecyclerView.setAdapter(transactionRecyclerViewAdapter);
            }
            @Override
            public void onFail(String error, boolean isCurrent) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        };

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user is read again on each resume, so returning from LoginActivity after signing in
        // loads the transactions instead of repeating the prompt.
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        if (currentUser == null){
            builder = new AlertDialog.Builder(getContext());
            // Not cancelable, so the back key or an outside tap cannot dismiss it and the user has
            // to choose one of the two buttons.
            builder.setMessage(R.string.dialog_message)
                    .setTitle(R.string.dialog_title)
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                // Opens the login screen. When the user comes back, onResume runs
                                // again and repeats the check.
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(getContext(), LoginActivity.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                // Dismisses the dialog and leaves this screen for the home
                                // destination.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    navController.navigate(R.id.navigation_home);
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }else {
            Transaction.LoadUserTransactions(transactionListener);
        }
    }
}
