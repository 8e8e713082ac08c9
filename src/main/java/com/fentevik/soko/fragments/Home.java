/*
 * Shows the home screen, with the wallet balance, a billboard advert, a basket badge and shortcut
 * cards, and streams device location while the fragment is started. Data loads as a chain of
 * callbacks, each started by the one before: onResume reads the payment settings, the settings
 * callback loads the user profile, and the profile callback fills the balance, then requests the
 * advert and the basket items. Every shortcut runs the same check of network and sign-in before it
 * acts. Location updates are registered in onStart and removed in onStop, and each fix is pushed
 * to the profile only once a profile has loaded.
 */
package com.fentevik.soko.fragments;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.delivery.RequestDeliveryData;
import com.solrino.delivery.activities.WalletActivity;
import com.solrino.delivery.constants.Constants;
import com.solrino.modules.Position;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.StartBillboardAdvert;
import com.solrino.modules.listeners.MainBillboardAdvertListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserBasketItemsListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.LoginActivity;
import com.fentevik.soko.services.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Home extends Fragment implements LocationListener{
    CardView deliveryCard,glossaryCard;
    private NavController navController;
    private LocationManager locationManager;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    /**
     * Latest fix from onLocationChanged; stays null until the first update arrives.
     */
    private Location location;
    RelativeLayout topUpCredit,sendMoney,transactions;
    ImageView maimAdImage;
    TextView tvAdTitle,tvAdContent;
    PaymentsListener paymentsListener;
    /**
     * Null until onPaymentsReady runs; the profile callback reads its currency, so that callback
     * must not run before this is set.
     */
    Settings settingsModule;
    UserProfileListener userProfileListener;
    /**
     * Null until onProfileReady runs; onLocationChanged checks it before reading its level.
     */
    Profile profile;
    UserBasketItemsListener userBasketItemsListener;
    MainBillboardAdvertListener mainBillboardAdvertListener;
    TextView tvWalletBalance,cartCountTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_home, container, false);
        // Set here because onCreateView runs before onStart and onStop, which both call this
        // manager without a null check.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        deliveryCard = (CardView) view.findViewById(R.id.deliveryCard);
        glossaryCard = (CardView) view.findViewById(R.id.glossaryCard);
        topUpCredit = (RelativeLayout) view.findViewById(R.id.topUpCredit);
        sendMoney = (RelativeLayout) view.findViewById(R.id.sendMoney);
        transactions = (RelativeLayout) view.findViewById(R.id.transactions);
        tvWalletBalance = (TextView) view.findViewById(R.id.tvWalletBalance);
        maimAdImage = (ImageView) view.findViewById(R.id.maimAdImage);
        tvAdTitle = (TextView) view.findViewById(R.id.tvAdTitle);
        tvAdContent = (TextView) view.findViewById(R.id.tvAdContent);
        cartCountTextView = (TextView) view.findViewById(R.id.cartCountTextView);


        // Looked up through the host activity's navigation host rather than this fragment's own
        // view, so the activity layout must contain nav_host_fragment.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        // An empty basket map hides the badge. Any exception in the callback is printed and
        // swallowed.
        userBasketItemsListener = new UserBasketItemsListener() {
            @Override
            public void onUserBasketItemsReady(HashMap<String, com.solrino.modules.Product> items, boolean isPlus) {
                try{
                    if(items.size() >0){
                        // The count is the number of map keys, so 3 entries show "3", however many
                        // units each product holds.
                        cartCountTextView.setText(""+items.size());
                        cartCountTextView.setVisibility(View.VISIBLE);
                    } else {
                        cartCountTextView.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onUserBasketItemsFail(String message, boolean isPlus) {

            }
        };

        glossaryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branches cover all four cases in order: online and signed in acts; offline
                // and signed out asks for both; online and signed out offers a Login action;
                // offline and signed in asks for a connection. The other shortcut handlers repeat
                // this order. currentUser is refreshed only in onResume.
                if (Tools.isNetworkAvailable(getContext()) && currentUser != null) {
                    navController.navigate(R.id.glossary);
                } else if (!Tools.isNetworkAvailable(getContext()) && currentUser == null) {
                    Snackbar.make(getView(), "Connect to internet and Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (currentUser == null) {
                    Snackbar.make(getView(), "Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Login", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    login();
                                }
                            }).show();
                }  else if (!Tools.isNetworkAvailable(getContext())) {
                    Snackbar.make(getView(), "Connect to internet to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });

        deliveryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Tools.isNetworkAvailable(getContext()) && currentUser != null) {
                    try {
                        // Any exception from starting the delivery request is reported as a
                        // location problem, whatever its real cause.
                        new RequestDeliveryData(getActivity()).setViewOption(Constants.VIEW_OPTION_USER).initialize();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "Make sure you enable your device location", Toast.LENGTH_SHORT).show();
                    }
                } else if (!Tools.isNetworkAvailable(getContext()) && currentUser == null) {
                    Snackbar.make(getView(), "Connect to internet and Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (currentUser == null) {
                    Snackbar.make(getView(), "Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Login", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    login();
                                }
                            }).show();
                }  else if (!Tools.isNetworkAvailable(getContext())) {
                    Snackbar.make(getView(), "Connect to internet to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });

        topUpCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Tools.isNetworkAvailable(getContext()) && currentUser != null) {
                    Intent intent = new Intent(getContext(), WalletActivity.class);
                    // Opened for a result under the shared top-up request code, so a result
                    // handler can tell this launch apart from others.
                    startActivityForResult(intent, com.solrino.modules.constants.Constants.YB_REQUEST_TOPUP);
                } else if (!Tools.isNetworkAvailable(getContext()) && currentUser == null) {
                    Snackbar.make(getView(), "Connect to internet and Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (currentUser == null) {
                    Snackbar.make(getView(), "Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Login", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    login();
                                }
                            }).show();
                }  else if (!Tools.isNetworkAvailable(getContext())) {
                    Snackbar.make(getView(), "Connect to internet to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });
        sendMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Tools.isNetworkAvailable(getContext()) && currentUser != null) {
                    // Uses the same network and sign-in gate as the glossary card before opening
                    // the send screen.
                    navController.navigate(R.id.send_wallet_money);
                } else if (!Tools.isNetworkAvailable(getContext()) && currentUser == null) {
                    Snackbar.make(getView(), "Connect to internet and Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (currentUser == null) {
                    Snackbar.make(getView(), "Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Login", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    login();
                                }
                            }).show();
                }  else if (!Tools.isNetworkAvailable(getContext())) {
                    Snackbar.make(getView(), "Connect to internet to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });
        transactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Tools.isNetworkAvailable(getContext()) && currentUser != null) {
                    // Same gate as the other shortcuts; only the destination differs.
                    navController.navigate(R.id.my_transactions);
                } else if (!Tools.isNetworkAvailable(getContext()) && currentUser == null) {
                    Snackbar.make(getView(), "Connect to internet and Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else if (currentUser == null) {
                    Snackbar.make(getView(), "Login to continue", Snackbar.LENGTH_LONG)
                            .setAction("Login", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    login();
                                }
                            }).show();
                }  else if (!Tools.isNetworkAvailable(getContext())) {
                    Snackbar.make(getView(), "Connect to internet to continue", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });

        mainBillboardAdvertListener = new MainBillboardAdvertListener() {
            @Override
            public void onMainBillboardReady(StartBillboardAdvert advert, boolean isEdited) {
                // Fills the image, title and text from the advert returned for the current
                // profile.
                com.fentevik.soko.constants.Constants.DisplayImage(getContext(),advert.imageURL,maimAdImage);
                tvAdTitle.setText(advert.title);
                tvAdContent.setText(advert.content);
            }

            @Override
            public void onMainBillboardFail(String message, boolean isCanceled) {
                // When the advert cannot be loaded, tapping its title opens the glossary instead,
                // behind the same network and sign-in gate.
                tvAdTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Tools.isNetworkAvailable(getContext()) && currentUser != null) {
                            navController.navigate(R.id.glossary);
                        } else if (!Tools.isNetworkAvailable(getContext()) && currentUser == null) {
                            Snackbar.make(getView(), "Connect to internet and Login to continue", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else if (currentUser == null) {
                            Snackbar.make(getView(), "Login to continue", Snackbar.LENGTH_LONG)
                                    .setAction("Login", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            login();
                                        }
                                    }).show();
                        }  else if (!Tools.isNetworkAvailable(getContext())) {
                            Snackbar.make(getView(), "Connect to internet to continue", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }

                    }
                });
            }
        };

        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean isEdited) {
                try{
                    // The profile is saved on the fragment first, so onLocationChanged can start
                    // pushing positions and the advert request below can read it.
                    Home.this.profile = profile;
                    // Joins the settings currency and the balance with a space, so currency "USD"
                    // and balance 12.5 show as "USD 12.5".
                    tvWalletBalance.setText(settingsModule.currency + " "+profile.getWalletBalance());
                    StartBillboardAdvert.ReadStartBillboardAdvert(Home.this.profile,getContext(),mainBillboardAdvertListener);
                    // The basket load starts only after a profile has arrived, so the badge stays
                    // in its layout state for a signed-out user.
                    Product.loadBasketItems(userBasketItemsListener);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onProfileFail(String message, boolean isCanceled) {
                // Profile failures show the message and stop the chain, so the balance, advert and
                // badge are not filled.
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> profiles) {

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> profiles) {

            }

            @Override
            public void onContactDeleted(Profile profile, String message) {

            }
        };

        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings settings, boolean isEdited) {
               Home.this.settingsModule = settings;
               // The profile is requested only after the settings arrive, which keeps
               // settingsModule non-null when the balance is formatted.
               Profile.LoadUserProfile(userProfileListener);
            }

            @Override
            public void onPaymentsFailed(String message, boolean isEdited) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPaymentsUpdated(String message) {

            }
        };

        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { // This is for android 6.0 and above since they need requests at runtime
        // Code 0 matches the request made in enableAvailableProviders; on a grant, registration is
        // run again, and on a denial or empty result nothing happens.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableAvailableProviders();
            }
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so updates resume each time the fragment becomes visible again.
        enableAvailableProviders();
    }

    @Override
    public void onStop() {
        // Removes all updates registered for this listener, so no location callbacks arrive while
        // the fragment is stopped.
        locationManager.removeUpdates(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The signed-in user is read again on each resume, so a login made in LoginActivity takes
        // effect on return.
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // Starts the settings, profile, advert and basket chain; the listener exists because
        // onCreateView runs before onResume.
        Settings.ReadSystemPayments(paymentsListener);
    }

    private void login() {
        // Only opens the login screen; the new user is picked up on the next onResume.
        startActivity(new Intent(getContext(), LoginActivity.class));
    }

    @Override
    public void onLocationChanged(Location new_location) {
        // Stored before the check below, so the latest fix is kept even when nothing is pushed.
        location = new_location;
        // A signed-in delivery guy's fix becomes his last seen position, which the tracker reads.
        if (currentUser != null && profile != null && profile.level == 3.0) {
            // Builds the position from the fix: coordinates in degrees, accuracy in metres, and
            // the fix time in milliseconds since the epoch.
            Position position = new Position();
            position.latitude = location.getLatitude();
            position.longitude = location.getLongitude();
            position.accuracy = location.getAccuracy();
            position.lastUpdateTimeMillis = location.getTime();
            Profile.UpdateUserProfileLocation(position);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    private void enableAvailableProviders() {
        boolean canLocate = true; // Whether you can get current location, need it because in android 6+ we need runtime permissions
        // On Android 6.0 and above a missing fine-location grant skips registration now and
        // requests the permission; onRequestPermissionsResult then calls this method again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            canLocate = false;
            requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 0);
        }

        if (canLocate) {
            // Clears earlier registrations first, so repeated onStart calls or a later permission
            // grant never register this listener twice.
            locationManager.removeUpdates(this);

            // Only providers that are enabled right now are returned; a provider switched on later
            // is not picked up until the next call.
            List<String> locationProviders = locationManager.getProviders(true);
            for (String provider : locationProviders) {
                if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    // A minimum time of 0 ms and distance of 0 m ask for every update the provider
                    // produces; any other enabled provider is skipped.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                }
            }
        }
    }
}
