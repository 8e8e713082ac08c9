/*
 * Models a product stored in Firebase Realtime Database and provides static helpers that write,
 * delete, count and load products, cart lines, ads, likes and star ratings. Each helper builds a
 * path from the root under a table key, such as Products/<purpose>/<id>, Cart/<uid>/<id>,
 * SYSTEM/ADS/<id> or ProductLikes/<id>/<uid>. It then starts one asynchronous write or one single
 * read and reports the outcome later through a listener, a Toast or the log. Counters such as
 * likes, views, shares and star tallies are read once, changed by one and written back. Search is
 * the exception: it sends a Volley HTTP request and decodes the JSON reply with Gson.
 */
package com.solrino.modules;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.solrino.modules.constants.Constants;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.AdsListener;
import com.solrino.modules.listeners.CartListener;
import com.solrino.modules.listeners.ProductListener;
import com.solrino.modules.listeners.SearchResponse;
import com.solrino.modules.listeners.UserBasketItemsListener;
import com.solrino.modules.listeners.UserProductRattingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The public fields and the no-argument constructor let Firebase's class mapping fill a Product
 * from a snapshot, and let Gson fill one from the search reply. The same class also serves as
 * category, cart line, ad and gallery image record. Serializable lets Java serialization carry a
 * whole Product between components.
 */
public class Product implements Serializable {
    /**
     * These node names are plain static fields, not constants, so any code can reassign them.
     * Every path built later reads them at call time.
     */
    public static String KeyTable ="Products";
    public static String KeyTableADS ="ADS";
    public static String KeyTableChildren ="Children";
    public static String KeyTableCategories ="Categories";
    public static String KeyTableParents ="Parents";
    public static String KeyTableSubChildren ="SubChildren";
    /**
     * Each user's cart lives at Cart/<uid>/<productId>, one node per product, so adding the same
     * product again overwrites that line rather than adding a second one.
     */
    public static String KeyTableCart ="Cart";
    /**
     * Rating responses are stored under this key at <productId>/<uid>, so each user keeps one
     * response per product and a later rating replaces the earlier one.
     */
    public static String KeyTableProductResponses = "KeyTableProductResponses";
    private static final String TAG = "Product";
    /** The one queue of the search calls, with its dispatcher threads, made by the first call. */
    private static RequestQueue requestQueue;
    /**
     * The database key of this record. AddParent derives it from the label and publish time, AddAd
     * from the publish time and uid, and AddImageToGallery uses the image name.
     */
    public String id;
    public String label;
    public String categoryID;

    /**
     * Names the second path level under Products. DeleteProduct, AddProductRatting and
     * FetchProductInformation read it from the product itself, so it must be set before those
     * calls.
     */
    public String productPurpose;

    public String parentID;
    public String childID;
    public String imageURL;
    /**
     * In storage, this node holds per-star tallies under the keys one to five, each raised by one
     * in AddProductRatting.
     */
    public ProductRates productRates;
    public String description;
    /**
     * Set by AddParent, AddAd, AddProductToCart and gallery entries when they are created. getAds
     * orders ads by it to find the newest four.
     */
    public long publishTimeMillis;
    /**
     * Stamped by EditProduct before the write. AddProductRatting sets it only in memory and uses
     * it as the response's publish time.
     */
    public long updateTimeMillis;
    public String publisherID;
    public double discountPrice;
    public double costPrice;
    public boolean discount;
    public double price;
    public String unit;
    public boolean finalPurpose;
    public int shareCount;
    /**
     * The quantity of this product in a cart line, set by AddProductToCart and changed alone by
     * AddOrderQuantity.
     */
    public int orderQuantity;
    public int orderCount;
    /**
     * Raised by AddProductVisit. It is also the ordering key that loadProductCategories and
     * loadPopularItems use to keep the most viewed records.
     */
    public int viewCount;
    public int likeCount;
    public int dislikeCount;
    public String itemReviewsCount;
    public String itemAverageCount;
    public String itemAverageRatting;
    /**
     * Gallery images keyed by image name, each a small Product that holds only id, imageURL,
     * publish time and publisher.
     */
    public HashMap<String,Product> productGallery;


    /**
     * Firebase Realtime Database's class mapping needs a public no-argument constructor to build
     * objects before it fills in their fields.
     */
    public Product() {
    }

    /**
     * Stamps the publish time, id and publisher on the caller's object, then starts two writes
     * without waiting for either one. The first writes the whole product to
     * Products/<purpose>/<id>. The second adds its imageURL as gallery entry "image1". A signed-in
     * user is required, because getUid is called on the current user.
     */
    public static void AddParent(final Product product, String productPurpose, final Context context) {
        if (product == null)
            return;


        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        product.publishTimeMillis = System.currentTimeMillis();
        // Adding the publish time makes two products with the same label get different keys:
        // "Apple" published at 1000 and at 2000 gives keys formatted from "Apple 1000" and "Apple
        // 2000".
        product.id = FireBaseHelper.fireBaseKeyFormater(product.label+" "+product.publishTimeMillis);
        product.publisherID = firebaseUser.getUid();
        product.productPurpose = productPurpose;
        product.productPurpose = productPurpose;

        // The write is asynchronous. A Toast appears only on success, and a failure shows the
        // exception's message instead.
        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(productPurpose).child(product.id).setValue(product)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            Toast.makeText(context,"Product Added",Toast.LENGTH_SHORT).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
        Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
        e.printStackTrace();
            }
        });
        // This gallery write starts at once, not after the product write, and lands inside the
        // same product node. Its success title "Image Added" is shown through onProductEdited.
        AddImageToGallery(product, productPurpose, "image1", new ProductListener() {
            @Override
            public void onProductsReady(ArrayList<Product> products) {

            }

            @Override
            public void onProductsReady(Product product) {

            }

            @Override
            public void onProductEdited(String title) {
        Toast.makeText(context,title,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProductDeleted(String title) {

            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(context,error,Toast.LENGTH_SHORT).show();
            }
        });

        // Logged as soon as both writes are started, before either one has finished.
        Log.e(TAG,"Added");
    }

    /**
     * Raises the stored tally for the chosen star count by one, then saves the user's response and
     * passes it to UserProductRatting.AddProductRatting. Each step starts only after the previous
     * async step completes. The product must carry productPurpose and id, since both form the
     * path.
     */
    public static void AddProductRatting(Product product, int ratting, String response) {
        if (product == null)
            return;
         String rattingString = null;
        // Maps the star count to its tally key. For example, a rating of 4 gives "four", so the
        // counter read is Products/<purpose>/<id>/productRates/four.
        if (ratting == 1)
            rattingString = "one";
        else if (ratting == 2)
            rattingString = "two";
        else if (ratting == 3)
            rattingString = "three";
        else if (ratting == 4)
            rattingString = "four";
        else if (ratting == 5)
            rattingString = "five";

        // Any rating outside 1 to 5, such as 0 or 6, is logged and nothing is written.
        if(rattingString==null){
            Log.e(TAG,"rattingString : "+ratting);
            return;
        }
        // rattingString is assigned more than once, so it is not effectively final; this final
        // copy is what the anonymous listeners below can capture.
        final String finalRattingString = rattingString;

        // The user is read now, on the calling path, and captured for the callbacks that build the
        // response record.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Only the in-memory object is stamped; no write below stores this field on the product
        // node.
        product.updateTimeMillis = System.currentTimeMillis();


        FirebaseDatabase.getInstance().getReference().child(KeyTable)
                .child(product.productPurpose)
                .child(product.id)
                .child("productRates")
                .child(finalRattingString)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            // A tally that does not exist yet reads as null and starts at 0, so
                            // the first vote stores 1. Firebase returns whole numbers as Long,
                            // hence the cast; a non-numeric value would throw and be logged below.
                            long num = 0;
                            if (dataSnapshot.getValue() != null)
                                num = (long) dataSnapshot.getValue();

                            num += 1;
                            FirebaseDatabase.getInstance().getReference().child(KeyTable)
                                    .child(product.productPurpose)
                                    .child(product.id)
                                    .child("productRates")
                                    .child(finalRattingString)
                                    .setValue(num)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // The response record is built only after the counter
                                            // write succeeds, so that update is always sent
                                            // first, and a vote not counted stores no response.
                                            if (!task.isSuccessful()) return;
                                            // The response record joins product, user, star count
                                            // and text, with the time stamped above as its publish
                                            // time.
                                            UserProductRatting userProductRatting = new UserProductRatting();
                                            userProductRatting.productID = product.id;
                                            userProductRatting.rate = ratting;
                                            userProductRatting.userResponse = response;
                                            userProductRatting.publishTimeMillis = product.updateTimeMillis;
                                            userProductRatting.userID = firebaseUser.getUid();
                                            // Stored at
                                            // KeyTableProductResponses/<productId>/<uid>, so a
                                            // second rating by the same user overwrites the first.
                                            FirebaseDatabase.getInstance().getReference().child(KeyTableProductResponses).child(product.id).child(firebaseUser.getUid()).setValue(userProductRatting)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            // This onComplete runs whether the response write
                                                            // succeeded or not, and then hands the record on.
                                                            // The results of that call are only logged.
                                                            UserProductRatting.AddProductRatting(new UserProductRattingListener() {
                                                                @Override
                                                                public void onProductRattingAdded(String title) {
                        Log.e(TAG,title);
                                                                }

                                                                @Override
                                                                public void onFailure(String error) {
                        Log.e(TAG,error);
                                                                }

                                                                @Override
                                                                public void onProductRattingReady(HashMap<String,UserProductRatting> userProductRatts) {

                                                                }
                                                            },userProductRatting);
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {

                                                    e.printStackTrace();
                                                }
                                            });

                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {

                                            e.printStackTrace();
                                        }
                                    });
                        } catch (Exception ex) {
                            // Any exception while reading or writing the tally is logged here, and
                            // the response step is skipped.
                            Log.e(TAG, null, ex);
                        }
                    }

                    // A cancelled read does nothing and logs nothing, so the caller gets no
                    // signal.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


        // Logged before the tally read returns, so it does not mean the rating was stored.
        Log.e(TAG,"Added");
    }

    /**
     * Writes a full copy of the product, with orderQuantity set to qty, as the user's cart line.
     * The caller's object is changed too: its publishTimeMillis and orderQuantity are overwritten
     * before the write. CartListener hears onProductAdded only on success.
     */
    public static void AddProductToCart(Product product, int qty, final CartListener cartListener) {
        if (product == null)
            return;

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        product.publishTimeMillis = System.currentTimeMillis();
        product.orderQuantity = qty;


        FirebaseDatabase.getInstance().getReference().child(KeyTableCart).child(firebaseUser.getUid()).child(product.id).setValue(product)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            cartListener.onProductAdded("Product Added");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                // Cart failures in this file are reported through onQtyUpdateFail.
                cartListener.onQtyUpdateFail("Product Deletion Failed");
            }
        });

    }

    /**
     * Writes only the orderQuantity child of the cart line, leaving the other stored fields as
     * they are. If the line does not exist, this creates a node that holds only the quantity.
     */
    public static void AddOrderQuantity(Product product, int qty, final CartListener cartListener) {
        if (product == null)
            return;

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Firebase stores the int as a whole number, so reading it back into the product's int
        // field keeps the same value.
        FirebaseDatabase.getInstance().getReference().child(KeyTableCart).child(firebaseUser.getUid()).child(product.id).child("orderQuantity").setValue(qty)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            cartListener.onQtyUpdated("Quantity Updated");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                cartListener.onQtyUpdateFail("Quantity Update failed");
            }
        });

    }

    /**
     * Writing null to Cart/<uid> removes every line of the user's cart in one write. No listener
     * is involved; the outcome is only logged.
     */
    public static void DeleteAllProductsFromCart() {

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        FirebaseDatabase.getInstance().getReference().child(KeyTableCart).child(firebaseUser.getUid()).setValue(null)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // This runs on completion whether or not the delete succeeded, so the log
                        // line alone does not confirm removal.
                        Log.e(TAG, "Product Deleted");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Product Deletion Failed");
            }
        });

    }

    /**
     * Removes a single cart line, Cart/<uid>/<productId>. Only the product's id is used to find
     * it. The listener hears onProductDeleted on success or onQtyUpdateFail on failure.
     */
    public static void DeleteProductFromCart(Product product, Context context, final CartListener cartListener) {
        if (product == null)
            return;

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();


        FirebaseDatabase.getInstance().getReference().child(KeyTableCart).child(firebaseUser.getUid()).child(product.id).setValue(null)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            cartListener.onProductDeleted("Product Deleted");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                cartListener.onQtyUpdateFail("Product Deletion Failed");
            }
        });

    }

    /**
     * Gives the ad a new id from the publish time and the user's uid, then writes it to
     * SYSTEM/ADS/<id>. For example, time 1234 and uid "u1" give id "1234-u1", so ads from
     * different users at the same millisecond stay apart.
     */
    public static void AddAd(Product product, final AdsListener adsListener) {
        if (product == null)
            return;

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        product.publishTimeMillis = System.currentTimeMillis();
        product.id = product.publishTimeMillis+"-"+firebaseUser.getUid();
        product.publisherID = firebaseUser.getUid();

        FirebaseDatabase.getInstance().getReference().child("SYSTEM").child(KeyTableADS).child(product.id).setValue(product)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            adsListener.onAdAdded("Ad added successfully");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                adsListener.onAdAddFailed("Ad addition Failed");
            }
        });

    }

    /**
     * Removes SYSTEM/ADS/<id>. The product must carry the id that AddAd gave it, typically from
     * getAds, or a different node is targeted.
     */
    public static void DeleteAD(Product product, final AdsListener adsListener) {
        if (product == null)
            return;

        FirebaseDatabase.getInstance().getReference().child("SYSTEM").child(KeyTableADS).child(product.id).setValue(null)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            adsListener.onAdAddDeleted("Ad Deleted");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                adsListener.onAdAddFailed("Ad Deletion Failed");
            }
        });

    }

    /**
     * Overwrites the whole node under the given purpose with this object after stamping
     * updateTimeMillis. Because setValue replaces the node, any child the object lacks, such as a
     * gallery that was not loaded or counters changed meanwhile by other users, is replaced by
     * what the object holds.
     */
    public static void EditProduct(Product product, String productPurpose, final ProductListener categoryListener) {
        if (product == null)
            return;


        product.updateTimeMillis = System.currentTimeMillis();
        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(productPurpose).child(product.id).setValue(product)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            categoryListener.onProductEdited("Product Edited");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                categoryListener.onFailure("Product Edit Failed");
            }
        });

    }

    /**
     * Builds a small gallery record from the product's current imageURL and writes it under the
     * product's productGallery, keyed by imageName. Reusing a name, such as the "image1" that
     * AddParent uses, overwrites that entry.
     */
    public static void AddImageToGallery(Product product, String productPurpose, String imageName, final ProductListener categoryListener) {
        if (product == null)
            return;

        // A fresh Product is used so that only id, imageURL, publish time and publisher are
        // stored, not a nested copy of the whole product.
        Product productTemplate = new Product();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        productTemplate.id = imageName;
        productTemplate.imageURL = product.imageURL;
        productTemplate.publishTimeMillis = System.currentTimeMillis();
        productTemplate.publisherID = firebaseUser.getUid();

        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(productPurpose).child(product.id).child("productGallery").child(productTemplate.id).setValue(productTemplate)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            categoryListener.onProductEdited("Image Added");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                categoryListener.onFailure("Image addition Failed");
            }
        });

    }

    public static void DeleteProduct(Product product, final ProductListener categoryListener) {
        if (product == null)
            return;

        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(product.productPurpose).child(product.id).setValue(null)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            categoryListener.onProductDeleted("Product Deleted");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                categoryListener.onFailure("Product Deletion Failed");
            }
        });

    }

    /**
     * Reads likeCount once and writes it back lowered by one. A missing count reads as 0 and
     * becomes -1. AddProductDisLike uses it to take back an earlier like.
     */
    private static void DiscountLikes(Product productPackage, String productPurpose) {
        try {
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

            ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("likeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    try {
                        long num = 0;
                        if (dataSnapshot.getValue() != null)
                            num = (long) dataSnapshot.getValue();

                        num -= 1;
                        ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("likeCount").setValue(num);
                    } catch (Exception ex) {
                        Log.e(TAG, null, ex);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            // The outer catch covers exceptions thrown while building the query. These are logged
            // under KeyTable as the tag, unlike the inner catch, which uses TAG.
            Log.e(KeyTable, null, e);

        }
    }

    /**
     * The dislike counterpart of DiscountLikes. It lowers dislikeCount by one when AddProductLike
     * replaces an earlier dislike.
     */
    private static void DiscountDislikes(Product productPackage, String productPurpose) {
        try {


            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

            ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("dislikeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    try {
                        long num = 0;
                        if (dataSnapshot.getValue() != null)
                            num = (long) dataSnapshot.getValue();

                        num -= 1;
                        ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("dislikeCount").setValue(num);
                    } catch (Exception ex) {
                        Log.e(TAG, null, ex);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            Log.e(KeyTable, null, e);

        }
    }

    /**
     * Reads likeCount and writes it back raised by one, as AddProductLike's inline branch does. It
     * is called when an earlier dislike turns into a like.
     */
    private static void UpcountLikes(Product productPackage, String productPurpose) {
        try {
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

            ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("likeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    try {
                        long num = 0;
                        if (dataSnapshot.getValue() != null)
                            num = (long) dataSnapshot.getValue();

                        num += 1;
                        ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("likeCount").setValue(num);
                    } catch (Exception ex) {
                        Log.e(TAG, null, ex);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            Log.e(KeyTable, null, e);

        }
    }

    /**
     * Raises dislikeCount by one when an earlier like turns into a dislike. It mirrors the inline
     * branch of AddProductDisLike.
     */
    private static void UpcountDislikes(final Product productPackage, String productPurpose) {
        try {


            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

            ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("dislikeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    try {
                        long num = 0;
                        if (dataSnapshot.getValue() != null)
                            num = (long) dataSnapshot.getValue();

                        num += 1;
                        ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("dislikeCount").setValue(num);
                    } catch (Exception ex) {
                        Log.e(TAG, null, ex);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            Log.e(KeyTable, null, e);

        }
    }

    /**
     * Takes the id and purpose directly instead of a Product, so a caller needs only those two
     * values. The viewCount it raises is the ordering key of loadProductCategories and
     * loadPopularItems.
     */
    public static void AddProductVisit(final String productiD, String productPurpose) {
        try {
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

            ref.child(KeyTable).child(productPurpose).child(productiD).child("viewCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    try {
                        long num = 0;
                        if (dataSnapshot.getValue() != null)
                            num = (long) dataSnapshot.getValue();

                        num += 1;
                        ref.child(KeyTable).child(productPurpose).child(productiD).child("viewCount").setValue(num);
                    } catch (Exception ex) {
                        Log.e(TAG, null, ex);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            Log.e(KeyTable, null, e);

        }
    }

    /**
     * like is the user's stored vote, or null if none. With null, dislikeCount rises by one. With
     * an earlier like, one is moved from likeCount to dislikeCount. With an earlier dislike, no
     * counter changes. In every case, a fresh negative vote record then replaces the user's entry.
     */
    public static void AddProductDisLike(final Product productPackage, Like like,
                                         String productPurpose) {

        if (like == null) {
            try {


                final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

                ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("dislikeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        try {
                            long num = 0;
                            if (dataSnapshot.getValue() != null)
                                num = (long) dataSnapshot.getValue();

                            num += 1;
                            ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("dislikeCount").setValue(num);
                        } catch (Exception ex) {
                            Log.e(TAG, null, ex);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            } catch (Exception e) {
                Log.e(KeyTable, null, e);

            }
        } else {

            // an earlier like turns into a dislike
            if (like.postive) {
                DiscountLikes(productPackage, productPurpose);
                UpcountDislikes(productPackage, productPurpose);
            }
        }
        try {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            Like myLike = new Like();
            // A long plus a String concatenates, so time 1234 and uid "u1" give "1234u1". A
            // missing user throws here and is only logged, after any counter change has already
            // started.
            myLike.id = System.currentTimeMillis() + firebaseUser.getUid();
            myLike.authorId = firebaseUser.getUid();
            myLike.createdDate = System.currentTimeMillis();
            myLike.postive = false;

            // Votes are stored at ProductLikes/<productId>/<uid>, one per user per product, so
            // each call replaces the user's earlier vote.
            FirebaseDatabase.getInstance().getReference().child("ProductLikes").child(productPackage.id).child(firebaseUser.getUid()).setValue(myLike);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Mirror of AddProductDisLike. With null, likeCount rises by one. With an earlier dislike, one
     * is moved from dislikeCount to likeCount. With an earlier like, no counter changes. A
     * positive vote record then replaces the user's entry.
     */
    public static void AddProductLike(final Product productPackage, Like like,
                                      String productPurpose) {

        if (like == null) {
            try {

                final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

                ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("likeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        try {
                            long num = 0;
                            if (dataSnapshot.getValue() != null)
                                num = (long) dataSnapshot.getValue();

                            num += 1;
                            ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("likeCount").setValue(num);
                        } catch (Exception ex) {
                            Log.e(TAG, null, ex);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            } catch (Exception e) {
                Log.e(KeyTable, null, e);

            }
        } else {

            // an earlier dislike turns into a like
            if (!like.postive) {
                DiscountDislikes(productPackage, productPurpose);
                UpcountLikes(productPackage, productPurpose);
            }
        }
        try {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            Like myLike = new Like();
            myLike.id = System.currentTimeMillis() + firebaseUser.getUid();
            myLike.authorId = firebaseUser.getUid();
            myLike.createdDate = System.currentTimeMillis();
            // postive true marks a like; a later AddProductDisLike reads this flag to move the
            // count back.
            myLike.postive = true;

            FirebaseDatabase.getInstance().getReference().child("ProductLikes").child(productPackage.id).child(firebaseUser.getUid()).setValue(myLike);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Reads shareCount once and writes it back raised by one. A missing count becomes 1.
     */
    public static void AddProductShare(final Product productPackage, String productPurpose) {
        try {


            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

            ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("shareCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    try {
                        long num = 0;
                        if (dataSnapshot.getValue() != null)
                            num = (long) dataSnapshot.getValue();

                        num += 1;
                        ref.child(KeyTable).child(productPurpose).child(productPackage.id).child("shareCount").setValue(num);
                    } catch (Exception ex) {
                        Log.e(TAG, null, ex);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            Log.e(KeyTable, null, e);

        }
    }

    /**
     * Reads Cart/<uid> once and passes its lines, as a map built by
     * FireBaseHelper.readSnapShotHashMap, to the listener with true. On a cancelled read, the
     * listener gets the error message with false.
     */
    public static void loadBasketItems(final UserBasketItemsListener userBasketItemsListener) {
        try {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            final Query cartRef = FirebaseDatabase.getInstance().getReference().child(KeyTableCart).child(firebaseUser.getUid());
            cartRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    HashMap<String,Product> products = FireBaseHelper.readSnapShotHashMap(dataSnapshot,Product.class);
                    cartRef.removeEventListener(this);
                    userBasketItemsListener.onUserBasketItemsReady(products,true);

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    userBasketItemsListener.onUserBasketItemsFail(databaseError.getMessage(),false);
                }
            });
        } catch (Exception e) {
            // Exceptions thrown before the read starts, such as calling getUid with no signed-in
            // user, are only printed, and the listener is never called.
            e.printStackTrace();
        }
    }

    /**
     * Asks Products/Categories for the 12 records with the highest viewCount. Records without a
     * viewCount sort lowest in Firebase ordering, so they are the first to be left out.
     */
    public static void loadProductCategories(final ProductListener productListener) {
        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(KeyTableCategories).orderByChild("viewCount").limitToLast(12).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                ArrayList<Product> categories = FireBaseHelper.readSnapShot(dataSnapshot,Product.class);
                productListener.onProductsReady(categories);


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                productListener.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * The same pattern over Products/Parents, keeping the 300 most viewed records.
     */
    public static void loadPopularItems(final ProductListener clientActivityListener) {
        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(KeyTableParents).orderByChild("viewCount").limitToLast(300).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                ArrayList<Product> products = FireBaseHelper.readSnapShot(dataSnapshot,Product.class);
                clientActivityListener.onProductsReady(products);


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                clientActivityListener.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Selects the four ads with the largest publishTimeMillis, which are the newest ones, from
     * SYSTEM/ADS.
     */
    public static void getAds(final ProductListener productListener) {
        final Query adsQuery = FirebaseDatabase.getInstance().getReference().child("SYSTEM").
                child(KeyTableADS).orderByChild("publishTimeMillis").limitToLast(4);
        adsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // The empty list is replaced by the helper's result. If reading throws, the
                    // listener gets onFailure with the exception's message.
                    ArrayList<Product> ads = new ArrayList<>();
                    ads = FireBaseHelper.readSnapShot(dataSnapshot,Product.class);
                    adsQuery.removeEventListener(this);
                    productListener.onProductsReady(ads);

                } catch (Exception e) {
                    e.printStackTrace();
                    productListener.onFailure(e.getMessage());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

                productListener.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Returns every record under Products/Children whose parentID equals the given categoryID,
     * with no limit on how many come back.
     */
    public static void getFeaturedItems(final ProductListener productListener, String categoryID) {
        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(KeyTableChildren).orderByChild("parentID").equalTo(categoryID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                ArrayList<Product> products = FireBaseHelper.readSnapShot(dataSnapshot,Product.class);
                productListener.onProductsReady(products);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                productListener.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * This overload applies no filter or limit and loads every record under Products/Children.
     */
    public static void getFeaturedItems(final ProductListener productListener) {
        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(KeyTableChildren).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                ArrayList<Product> products = FireBaseHelper.readSnapShot(dataSnapshot,Product.class);
                productListener.onProductsReady(products);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                productListener.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Sends a GET request to the search endpoint with the encoded query and passes the decoded
     * SearchResponse.data to the listener. A reply that fails to parse is only printed, so the
     * listener hears nothing. A network or HTTP error gives onFailure with "Network Error".
     */
    public static void SearchProducts(final ProductListener productListener, String query, final Context context) {
        try {

            // query is appended to API_SEARCH URL-encoded, so "mango juice" goes as "mango+juice".
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    Constants.API_SEARCH + java.net.URLEncoder.encode(query, "UTF-8"),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            try {
                                SearchResponse mResults = new Gson().fromJson(response, SearchResponse.class);
                                productListener.onProductsReady(mResults.data);

                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            productListener.onFailure("Network Error");

                            Log.e(TAG,error.toString());

                        }
                    }) {

                // Both overrides return empty maps, so the request carries nothing beyond its URL.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    return headers;
                }

            };
            // The queue is built from the application context, which lives as long as the process,
            // so this static field does not hold the activity or view context that was passed in.
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            requestQueue.add(stringRequest);

        } catch (Exception e) {
            // URLEncoder.encode declares a checked encoding exception, and a null query throws
            // too. Both are caught here and logged, and the listener is not called.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Reads Products/<purpose>/<id> for the given product once. If the helper yields null, the
     * caller's own object is returned instead, so the single-product callback receives a Product
     * either way. productToBeFetched must not be null, because its fields build the path.
     */
    public static void FetchProductInformation(final ProductListener productListener, final Product productToBeFetched) {
        FirebaseDatabase.getInstance().getReference().child(Product.KeyTable).child(productToBeFetched.productPurpose).child(productToBeFetched.id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        try {
                            Product product = FireBaseHelper.readSnapShotSingleObject(dataSnapshot,Product.class);
                           productListener.onProductsReady(product != null ? product : productToBeFetched);
                        }catch (Exception e){
                            e.printStackTrace();
                            productListener.onFailure(e.getMessage());
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        productListener.onFailure(databaseError.getMessage());
                    }
                });
    }

    /**
     * Loads every record under Products/<purpose> once, with no ordering or limit.
     */
    public static void loadProducts(final ProductListener productListener, String productPurpose) {
        FirebaseDatabase.getInstance().getReference().child(KeyTable).child(productPurpose).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                ArrayList<Product> products = FireBaseHelper.readSnapShot(dataSnapshot,Product.class);
                productListener.onProductsReady(products);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                productListener.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Selects the categories whose publisherID equals the signed-in user's uid, which are the ones
     * that user published. It needs a signed-in user, since getUid is called before the query is
     * built.
     */
    public static void loadCategories(final ProductListener productListener) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        final Query categoriesQuery = FirebaseDatabase.getInstance().getReference().child(KeyTable).
                child(KeyTableCategories).orderByChild("publisherID").equalTo(firebaseUser.getUid());
        categoriesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    ArrayList<Product> categories = FireBaseHelper.readSnapShot(dataSnapshot,Product.class);
                    categoriesQuery.removeEventListener(this);
                    productListener.onProductsReady(categories);

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                    productListener.onFailure(databaseError.getMessage());
                }
        });

    }


}
