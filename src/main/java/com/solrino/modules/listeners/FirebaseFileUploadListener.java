package com.solrino.modules.listeners;

/**
 * Callbacks for a file upload: the download address and file name, or an error.
 */
public interface FirebaseFileUploadListener {
    void onFileUploaded(String downloadImageUri, String fileName);

    void onFileUploadFailed(String error);
}
