package com.solrino.modules.listeners;

import com.solrino.modules.Transaction;

import java.util.ArrayList;

/**
 * Callbacks for wallet transactions; LoadUserTransactions delivers its list newest first and
 * reports read errors through onFail with false.
 */
public interface TransactionListener {
    void onTransactionsReady(ArrayList<Transaction> transactions);

    void onTransactionComplete(String message, boolean isComplete);

    void onFail(String error, boolean isComplete);
}
