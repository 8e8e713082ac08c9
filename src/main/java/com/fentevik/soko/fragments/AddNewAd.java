/*
 * Collects a label, a description and a gallery image for an ad, then stores it in two
 * asynchronous steps: the bitmap is uploaded to the "images/ads/" path, and the returned download
 * URL goes with the Product to Product.AddAd. The image pick runs through startActivityForResult
 * and onActivityResult, which keep the bitmap in a field that the submit handler checks.
 * adsListener decides what follows the store: back to the previous screen on success, or a toast
 * with the form left filled on failure.
 */
package com.fentevik.soko.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solrino.delivery.utils.Utils;
import com.solrino.modules.Product;
import com.solrino.modules.listeners.AdsListener;
import com.solrino.modules.listeners.FirebaseFileUploadListener;
import com.fentevik.soko.R;

import java.io.IOException;

/**
 * Form for a new ad: label, description and image.
 */
public class AddNewAd extends Fragment {

    /**
     * Request code that ties the chooser's result back to this form in onActivityResult.
     */
    private static final int PICK_COVER_IMAGE = 100;

    private EditText itemLabel, descriptionEditText;
    private ImageView imageView;
    /**
     * Null until an image is picked; submit refuses to go on while it is null.
     */
    private Bitmap coverImageBitmap = null;
    private NavController navController;
    /**
     * Assigned in onCreateView, before the submit button can be tapped, and used only after an
     * upload finishes.
     */
    AdsListener adsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_new_ad, container, false);
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        itemLabel = view.findViewById(R.id.itemLabel);
        descriptionEditText = view.findViewById(R.id.descriptionEditText);
        imageView = view.findViewById(R.id.imageView);

        // A stored ad takes the user back to the ad list.
        adsListener = new AdsListener() {
            @Override
            public void onAdAdded(String message) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                // Pops back only on success, so a failed store keeps the typed label, the
                // description and the picked image for another submit.
                navController.popBackStack();
            }

            @Override
            public void onAdAddFailed(String error) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdAddDeleted(String message) {

            }
        };

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Accepts any image type; the chooser lets the user pick the app that supplies it.
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select an Image"), PICK_COVER_IMAGE);
            }
        });

        view.findViewById(R.id.submitForm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Product ad = new Product();
                ad.label = itemLabel.getText().toString();
                ad.description = descriptionEditText.getText().toString();
                // Every check runs before the decision, so all missing inputs are marked at once;
                // for example, an empty label and no image give both the field error and the toast
                // in one tap.
                boolean isreadyToSubmit = true;
                if (ad.label.isEmpty()) {
                    isreadyToSubmit = false;
                    itemLabel.setError("Required");
                }
                if (ad.description.isEmpty()) {
                    isreadyToSubmit = false;
                    descriptionEditText.setError("Required");
                }
                if (coverImageBitmap == null) {
                    isreadyToSubmit = false;
                    Toast.makeText(getContext(), "Please pick image", Toast.LENGTH_SHORT).show();
                }
                if (isreadyToSubmit) {
                    UploadAdImage(ad);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick and a result without a content URI are ignored,
        // which leaves the previous bitmap in place.
        if (requestCode == PICK_COVER_IMAGE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            try {
                coverImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                imageView.setImageBitmap(coverImageBitmap);
            } catch (IOException e) {
                // A failed decode keeps whatever bitmap was picked before, or null, so submit
                // still blocks on a missing image.
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the image, then stores the ad with the image's download URL.
     */
    private void UploadAdImage(final Product ad) {
        Utils.UploadImageToFirebase(getContext(), coverImageBitmap, "images/ads/", new FirebaseFileUploadListener() {
            @Override
            public void onFileUploaded(String downloadImageUri, String fileName) {
                ad.imageURL = downloadImageUri;
                Product.AddAd(ad, adsListener);
            }

            @Override
            public void onFileUploadFailed(String error) {
                // The ad is not stored when the upload fails, and the form stays as it is for
                // another try.
                Toast.makeText(getContext(), "Try Again", Toast.LENGTH_LONG).show();
            }
        });
    }
}
