package com.solrino.modules.listeners;

/**
 * Callbacks for submitting a report: a success message or an error.
 */
public interface ReportListener {
    void onReportSubmitted(String message);

    void onReportFailed(String error);
}
