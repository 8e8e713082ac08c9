/*
 * Builds a product for one of four tables chosen in a spinner, with a label, a description, a
 * unit, an optional price, a final-purpose flag and a gallery image. Choosing any table but the
 * first loads the items of the table before it into a second spinner, and on submit the id of the
 * selected item goes into categoryID, parentID or childID, depending on the table. After
 * validation the bitmap is uploaded to "images/products/", and the returned download URL is set on
 * the product before Product.AddParent stores it in the chosen table.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solrino.delivery.utils.Utils;
import com.solrino.modules.Product;
import com.solrino.modules.listeners.FirebaseFileUploadListener;
import com.solrino.modules.listeners.ProductListener;
import com.fentevik.soko.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Form for a new product in one of the four tables. Below Categories the new product hangs under
 * an item of the table above it: a parent under a category, a child under a parent, a sub-child
 * under a child.
 */
public class AddNewCategory extends Fragment {

    /**
     * Request code that routes the image chooser's result to onActivityResult.
     */
    private static final int PICK_COVER_IMAGE = 100;
    /**
     * The tables in the order the table spinner lists them; each one's items hang under the one
     * before it.
     */
    private static final String[] TABLES = {Product.KeyTableCategories, Product.KeyTableParents,
            Product.KeyTableChildren, Product.KeyTableSubChildren};

    /**
     * Spinner positions are used as indices into TABLES and parents, so the spinners' order must
     * match those arrays.
     */
    private Spinner productTable, productParent;
    private EditText itemLabel, descriptionEditText, product_price, product_unit;
    private CheckBox isFinal;
    private ImageView imageView;
    /**
     * Null until an image is picked; submit is blocked while it is null.
     */
    private Bitmap coverImageBitmap = null;
    /**
     * The items of the table above the chosen one, in the order the parent spinner lists them.
     */
    private ArrayList<Product> parents = new ArrayList<>();
    private NavController navController;
    /**
     * One listener serves every table change, so each load replaces the parent spinner's list.
     */
    ProductListener productListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_new_category, container, false);
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        productTable = view.findViewById(R.id.productTable);
        productParent = view.findViewById(R.id.productParent);
        itemLabel = view.findViewById(R.id.itemLabel);
        descriptionEditText = view.findViewById(R.id.descriptionEditText);
        product_price = view.findViewById(R.id.product_price);
        product_unit = view.findViewById(R.id.product_unit);
        isFinal = view.findViewById(R.id.isFinal);
        imageView = view.findViewById(R.id.imageView);

        // Fills the parent spinner with the labels of the table above.
        productListener = new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> products) {
                // Kept in step with the labels built below, so spinner position n is
                // parents.get(n).
                parents = products;
                ArrayList<String> labels = new ArrayList<>();
                for (Product product : products) {
                    labels.add(product.label);
                }
                // Each load sets a new adapter, so the first item becomes the selected one.
                productParent.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, labels));
            }

            @Override
            public void onProductsReady(Product product) {

            }

            @Override
            public void onProductEdited(String message) {

            }

            @Override
            public void onProductDeleted(String message) {

            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        };

        productTable.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // Cleared first, so a submit made before the new load arrives cannot take an id
                // from the previous table's items.
                parents = new ArrayList<>();
                productParent.setAdapter(null);
                // Categories has no table above it, so the parent spinner is hidden and nothing is
                // loaded.
                if (position == 0) {
                    productParent.setVisibility(View.GONE);
                } else {
                    productParent.setVisibility(View.VISIBLE);
                    // Loads the table one above the chosen one: position 2 (Children) loads
                    // TABLES[1], the Parents table.
                    Product.loadProducts(productListener, TABLES[position - 1]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select an Image"), PICK_COVER_IMAGE);
            }
        });

        view.findViewById(R.id.submitForm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Product product = new Product();
                product.label = itemLabel.getText().toString();
                product.description = descriptionEditText.getText().toString();
                product.unit = product_unit.getText().toString();
                product.finalPurpose = isFinal.isChecked();
                // Uses the same index as the spinner: position 0 is Categories and position 3 is
                // SubChildren.
                String table = TABLES[productTable.getSelectedItemPosition()];
                boolean isreadyToSubmit = true;
                if (product.label.isEmpty()) {
                    isreadyToSubmit = false;
                    itemLabel.setError("Required");
                }
                if (product.description.isEmpty()) {
                    isreadyToSubmit = false;
                    descriptionEditText.setError("Required");
                }
                // A price is required only for final-purpose products; otherwise it is parsed when
                // given and left unset when blank.
                if (product.finalPurpose && product_price.getText().toString().isEmpty()) {
                    isreadyToSubmit = false;
                    product_price.setError("Price is required");
                } else if (!product_price.getText().toString().isEmpty()) {
                    product.price = Double.parseDouble(product_price.getText().toString());
                }
                if (coverImageBitmap == null) {
                    isreadyToSubmit = false;
                    Toast.makeText(getContext(), "Please pick image", Toast.LENGTH_SHORT).show();
                }
                // The link to the item above is the field the shop's lists query by.
                if (!table.equals(Product.KeyTableCategories)) {
                    int parent = productParent.getSelectedItemPosition();
                    // Catches both a negative position when nothing is selected and an empty or
                    // not yet loaded parents list, as right after a table change.
                    if (parent < 0 || parent >= parents.size()) {
                        isreadyToSubmit = false;
                        Toast.makeText(getContext(), "Please pick the item above", Toast.LENGTH_SHORT).show();
                    } else if (table.equals(Product.KeyTableParents)) {
                        // A new parent records its category's id; the branches below do the same
                        // for children and sub-children.
                        product.categoryID = parents.get(parent).id;
                    } else if (table.equals(Product.KeyTableChildren)) {
                        product.parentID = parents.get(parent).id;
                    } else {
                        product.childID = parents.get(parent).id;
                    }
                }
                if (isreadyToSubmit) {
                    // The table goes along, so the upload callback stores the product in the table
                    // chosen at submit time.
                    UploadCoverImage(product, table);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick and a result without a URI leave the current
        // bitmap unchanged.
        if (requestCode == PICK_COVER_IMAGE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            try {
                coverImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                imageView.setImageBitmap(coverImageBitmap);
            } catch (IOException e) {
                // A failed decode keeps the earlier bitmap, or null, so submit still asks for an
                // image.
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the image, then adds the product with the image's download URL and goes back.
     */
    private void UploadCoverImage(final Product product, final String table) {
        Utils.UploadImageToFirebase(getContext(), coverImageBitmap, "images/products/", new FirebaseFileUploadListener() {
            @Override
            public void onFileUploaded(String downloadImageUri, String fileName) {
                // The URL must be set before AddParent, so that the stored product carries its
                // image.
                product.imageURL = downloadImageUri;
                // AddParent takes no listener here, so the screen goes back right after the call
                // without waiting for its result.
                Product.AddParent(product, table, getContext());
                navController.popBackStack();
            }

            @Override
            public void onFileUploadFailed(String error) {
                // Nothing is stored when the upload fails, and the form stays filled for another
                // try.
                Toast.makeText(getContext(), "Try Again", Toast.LENGTH_LONG).show();
            }
        });
    }
}
