/*
 * Lets the user edit one product passed in through the fragment's arguments: its label,
 * description, final flag, price, cover image and four gallery images. onCreateView reads the
 * "product" and "category" arguments, fills the form and wires every button; it must run first,
 * because it sets the views, dialog, product and category that all later callbacks use. Submitting
 * validates the form, then either saves the product at once through Product.EditProduct or first
 * uploads a newly picked cover to Firebase Storage and saves from the upload callback. Gallery
 * picks take a separate path: each one is uploaded as soon as it is chosen, sent through
 * Product.AddImageToGallery and recorded in the held product's gallery map.
 */
package com.fentevik.soko.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.solrino.modules.Product;
import com.solrino.modules.listeners.ProductListener;
import com.fentevik.soko.R;
import com.fentevik.soko.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class EditProduct extends Fragment {

    private EditText itemLabel, descriptionEditText, product_price;
    private RelativeLayout submitForm;
    /**
     * Starts as an empty Product so the radio listeners have an object to write to; onCreateView
     * swaps in the "product" argument.
     */
    private Product product = new Product();
    /**
     * Table key taken from the arguments; it decides which form controls show and is passed to
     * every Product call.
     */
    private String category;
    private ProgressDialog dialog;
    private LinearLayout input_layout_product_price;
    /**
     * Only onProductEdited does anything, showing the status it receives as a toast; the other
     * callbacks are empty.
     */
    ProductListener productListener;
    private RadioGroup isChildFinal;
    private RadioButton isFinal, notFinal;
    private ImageView imageView, editImage1, editImage2, editImage3, editImage4;
    private ImageView image1, image2, image3, image4;
    /**
     * Request codes that onActivityResult dispatches on: 100 for the cover and 1 to 4 for the
     * gallery slots, so they must stay distinct.
     */
    private static int PICK_COVER_IMAGE = 100,
            PICK_IMAGE_1 = 1,
            PICK_IMAGE_2 = 2,
            PICK_IMAGE_3 = 3,
            PICK_IMAGE_4 = 4;

    /**
     * One Intent is shared by every picker; its type and action are set again before each use.
     */
    private Intent intent = new Intent();
    /**
     * Non-null once a cover has been picked; on submit it decides between a plain save and an
     * upload followed by a save.
     */
    private Bitmap converImageBitmap = null;
    private Uri filePath;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_product, container, false);
        input_layout_product_price = view.findViewById(R.id.input_layout_product_price);
        itemLabel = view.findViewById(R.id.itemLabel);
        descriptionEditText = view.findViewById(R.id.descriptionEditText);
        product_price = view.findViewById(R.id.product_price);
        imageView = view.findViewById(R.id.imageView);
        submitForm = view.findViewById(R.id.submitForm);
        isChildFinal = view.findViewById(R.id.isChildFinal);
        isFinal = view.findViewById(R.id.isFinal);
        notFinal = view.findViewById(R.id.notFinal);

        editImage1 = view.findViewById(R.id.editImage1);
        editImage2 = view.findViewById(R.id.editImage2);
        editImage3 = view.findViewById(R.id.editImage3);
        editImage4 = view.findViewById(R.id.editImage4);
        image1 = view.findViewById(R.id.image1);
        image2 = view.findViewById(R.id.image2);
        image3 = view.findViewById(R.id.image3);
        image4 = view.findViewById(R.id.image4);

        // The same listener instance is handed to every Product call in this fragment.
        productListener = new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> products) {

            }

            @Override
            public void onProductEdited(String status) {
                Toast.makeText(getContext(), status, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProductDeleted(String status) {

            }

            @Override
            public void onFailure(String message) {

            }

            @Override
            public void onProductsReady(Product product) {

            }
        };

        // Choosing final shows the price field and sets the flag right away; submit reads the
        // radio state again anyway.
        isFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_layout_product_price.setVisibility(View.VISIBLE);
                product.finalPurpose = true;
            }
        });

        notFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_layout_product_price.setVisibility(View.GONE);
                product.finalPurpose = false;
            }
        });

        // Each edit button starts the picker with its own slot's request code.
        editImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    EditImage(PICK_IMAGE_1);
            }
        });
        editImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditImage(PICK_IMAGE_2);
            }
        });
        editImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditImage(PICK_IMAGE_3);
            }
        });
        editImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditImage(PICK_IMAGE_4);
            }
        });


        // Shown while an upload runs and dismissed by its success or failure callback; with
        // setCancelable(false) the back key cannot close it.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);

        // Any exception here, such as missing arguments or a null category, skips the rest of the
        // form filling, but the view is still returned and wired.
        try {
            product = (Product) getArguments().getSerializable("product");
            category = getArguments().getString("category");
            // The children table shows the final choice. The sub-children table has no choice and
            // forces final, so such a product opens with isFinal checked and the price shown.
            // Other categories keep the stored flag.
            if (category.equals(Product.KeyTableChildren)) {
                isChildFinal.setVisibility(View.VISIBLE);
            } else if (category.equals(Product.KeyTableSubChildren)) {
                product.finalPurpose = true;
            }
            if (product.finalPurpose) {
                isFinal.setChecked(true);
                input_layout_product_price.setVisibility(View.VISIBLE);
                // Concatenation turns the double into text, so a price of 250 shows as "250.0".
                product_price.setText(product.price + "");
                try {
                    // The slot is chosen by each entry's own id field ("image1" to "image4"), not
                    // by its map key; entries with any other id are ignored. The inner try lets a
                    // null gallery skip only the thumbnails.
                    for (String id: product.productGallery.keySet()){
                        if (product.productGallery.get(id).id.equals("image1")){
                            String url = product.productGallery.get(id).imageURL;
                            Constants.DisplayImage(getContext(),url, image1);
                        }

                        if (product.productGallery.get(id).id.equals("image2")){
                            String url = product.productGallery.get(id).imageURL;
                            Constants.DisplayImage(getContext(),url, image2);
                        }
                        if (product.productGallery.get(id).id.equals("image3")){
                            String url = product.productGallery.get(id).imageURL;
                            Constants.DisplayImage(getContext(),url, image3);
                        }
                        if (product.productGallery.get(id).id.equals("image4")){
                            String url = product.productGallery.get(id).imageURL;
                            Constants.DisplayImage(getContext(),url, image4);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }


            } else {
                notFinal.setChecked(true);
            }
            // Runs for both final and non-final products.
            itemLabel.setText(product.label);
            descriptionEditText.setText(product.description);
            Constants.DisplayImage(getContext(), product.imageURL, imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Goes through the fragment, so the picked image comes back to this fragment's
                // onActivityResult under PICK_COVER_IMAGE.
                startActivityForResult(Intent.createChooser(intent, "Select an Image"), PICK_COVER_IMAGE);
            }
        });
        submitForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is copied into the product before it is checked. Each failed check
                // marks its own field, so the user sees every problem at once.
                product.label = itemLabel.getText().toString();
                product.description = descriptionEditText.getText().toString();
                boolean isreadyToSubmit = true;
                if (product.label.isEmpty()) {
                    isreadyToSubmit = false;
                    itemLabel.setError("Required");
                }
                if (product.description.isEmpty()) {
                    isreadyToSubmit = false;
                    descriptionEditText.setError("Required");
                }
                // A cover is present if a new bitmap was picked or the product already has an
                // image URL.
                if (converImageBitmap == null && product.imageURL.isEmpty()) {
                    isreadyToSubmit = false;
                    Toast.makeText(getContext(), "Please pick image", Toast.LENGTH_SHORT).show();
                }
                if (!isFinal.isChecked() && !notFinal.isChecked()) {
                    isreadyToSubmit = false;
                    Toast.makeText(getContext(), "Please pick final status", Toast.LENGTH_SHORT).show();
                }
                // The radio state overrides the flag set while loading, including the flag forced
                // for sub-children.
                if (isFinal.isChecked()) {
                    product.finalPurpose = true;
                }
                if (notFinal.isChecked()) {
                    product.finalPurpose = false;
                }

                // A price is required only for final products. In every other case, text that does
                // not parse throws, the exception is caught, and product.price keeps its old
                // value; for example, an empty field on a non-final product leaves the old price.
                if (product.finalPurpose && product_price.getText().toString().isEmpty()) {
                    isreadyToSubmit = false;
                    product_price.setError("Price is required");
                } else {
                    try {
                        product.price = Double.parseDouble(product_price.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isreadyToSubmit) {
                    // Without a new cover the product is saved at once, and "Update Sent" shows as
                    // soon as the call returns. The status toast comes separately through the
                    // listener. With a new cover, the save happens inside UploadCoverImage once
                    // the URL is known.
                    if (converImageBitmap == null) {
                        try {

                            Product.EditProduct(product, category, productListener);
                            Toast.makeText(getContext(), "Update Sent", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e("TAG", e.getMessage());
                        }
                    } else {
                        UploadCoverImage(converImageBitmap);
                    }

                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cover bitmap is only kept here and is uploaded on submit.
        // Gallery picks below upload straight away.
        if (requestCode == PICK_COVER_IMAGE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                // If decoding fails with an IOException, the previous cover bitmap and preview
                // stay as they were.
                Bitmap bitmap = MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), filePath);
                converImageBitmap = bitmap;
                imageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == PICK_IMAGE_1 && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            try {
                // The slot's thumbnail shows the picked image, and the image is decoded from the
                // same URI for upload under the slot name "image1".
                image1.setImageBitmap(MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), data.getData()));
                UploadGalleryImage(MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), data.getData()), "image1");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == PICK_IMAGE_2 && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            try {
                image2.setImageBitmap(MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), data.getData()));
                UploadGalleryImage(MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), data.getData()), "image2");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == PICK_IMAGE_3 && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            try {
                image3.setImageBitmap(MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), data.getData()));
                UploadGalleryImage(MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), data.getData()), "image3");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == PICK_IMAGE_4 && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            try {
                image4.setImageBitmap(MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), data.getData()));
                UploadGalleryImage(MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), data.getData()), "image4");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and uploads it under images/products/ with a
     * random UUID name, so every upload creates a new object. The listeners are scoped to the
     * activity and are removed when it stops.
     */
    private void UploadGalleryImage(Bitmap bitmap, final String id) {
        dialog.show();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        String random = UUID.randomUUID().toString();
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
        StorageReference storageReference = firebaseStorage.getReference();

        storageReference.child("images/products/").child(random + ".jpeg")
                .putBytes(data)
                .addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getContext(), "Try Again", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                }).addOnSuccessListener(getActivity(), new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The download URL comes as a separate Task; the loop polls isComplete on the
                // callback thread and reads the result only once the task reports completion.
                Task<Uri> downloadUrl = taskSnapshot.getStorage().getDownloadUrl();
                while (true) {
                    if (downloadUrl.isComplete()) {
                        Uri url = downloadUrl.getResult();
                        String image = String.valueOf(url); // this is the location of your image in firebase

                        // A holder carries the gallery image, so the product keeps its cover.
                        Product galleryImage = new Product();
                        // The holder carries the product's id, and the slot name goes as a
                        // separate argument, which tells AddImageToGallery where the image
                        // belongs.
                        galleryImage.id = product.id;
                        galleryImage.imageURL = image;
                        try {
                            Product.AddImageToGallery(galleryImage, category,id, productListener);
                        } catch (Exception e) {
                            Log.e("TAG", e.getMessage());
                        }
                        // The held product takes the entry too, so a later Save keeps it.
                        Product galleryEntry = new Product();
                        galleryEntry.id = id;
                        galleryEntry.imageURL = image;
                        // The map is created on the first gallery upload. put replaces an earlier
                        // entry for the same slot, so picking image2 twice keeps only the newest
                        // URL under "image2".
                        if (product.productGallery == null) product.productGallery = new HashMap<>();
                        product.productGallery.put(id, galleryEntry);
                        dialog.dismiss();
                        break;
                    }
                }
            }
        });
    }

    // The request code tells onActivityResult which gallery slot to fill
    private void EditImage(int CODE) {
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The request code passed in comes back unchanged to onActivityResult, which uses it to
        // pick the slot.
        startActivityForResult(Intent.createChooser(intent, "Select an Image"), CODE);
    }

    /**
     * Uploads the cover the same way as a gallery image, then stores the new URL in
     * product.imageURL and saves the whole product. The label, description, flag and price set
     * during submit are saved in the same call.
     */
    private void UploadCoverImage(Bitmap bitmap) {
        dialog.show();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        String random = UUID.randomUUID().toString();
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
        StorageReference storageReference = firebaseStorage.getReference();

        storageReference.child("images/products/").child(random + ".jpeg")
                .putBytes(data)
                .addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getContext(), "Try Again", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                }).addOnSuccessListener(getActivity(), new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Task<Uri> downloadUrl = taskSnapshot.getStorage().getDownloadUrl();
                while (true) {
                    if (downloadUrl.isComplete()) {
                        Uri url = downloadUrl.getResult();
                        String image = String.valueOf(url); // this is the location of your image in firebase

                        // The URL is set before EditProduct so the saved record points to the
                        // uploaded cover.
                        product.imageURL = image;
                        try {
                            Product.EditProduct(product, category, productListener);
                        } catch (Exception e) {
                            Log.e("TAG", e.getMessage());
                        }
                        dialog.dismiss();
                        break;
                    }
                }
            }
        });
    }
}
