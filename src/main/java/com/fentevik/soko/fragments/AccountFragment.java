/*
 * Account screen that shows the signed-in user's name, phone, email, level, photo and wallet
 * balance, plus a badge counting order requests. Its menu rows lead to other destinations, share
 * and rate intents, the wallet screen or sign-out. Loading is a chain started in onResume: when a
 * Firebase user exists, payment settings are read. Their listener stores them and loads the
 * profile, and the profile listener fills the views and, for level 2 or 3, loads order requests
 * for the badge. Views, listeners and the NavController are created in onCreateView, which must
 * run first.
 */
package com.fentevik.soko.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solrino.delivery.activities.WalletActivity;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Profile;
import com.solrino.modules.Settings;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.solrino.modules.listeners.PaymentsListener;
import com.solrino.modules.listeners.UserProfileListener;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.LoginActivity;
import com.fentevik.soko.constants.Constants;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountFragment extends Fragment {

    /**
     * Re-read from FirebaseAuth on each onResume; null there means nobody is signed in.
     */
    private FirebaseUser currentUser;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private AlertDialog.Builder builder;
    private NavController navController;
    private RelativeLayout action_profile;
    private TextView tvPersonName, tvPersonPhone, tvPersonEmail, tvUserRating, appVersion, cartCountTextView, walletBalance;
    private ImageView ivPersonProfilePic;
    private Profile profile;

    /**
     * Updates the badge when order requests arrive. It is created after userProfileListener, which
     * works because that listener reads this field only when its callback runs later.
     */
    OrdersRequestsListener systemOrdersRequestsListener;

    PaymentsListener paymentsListener;
    /**
     * Stored by the payments callback before the profile is requested, so the profile callback can
     * prefix the balance with its currency.
     */
    Settings settingsModule;

    /**
     * Created in onCreateView and handed to Profile.LoadUserProfile on each settings delivery.
     */
    UserProfileListener userProfileListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);


        this.action_profile = (RelativeLayout)rootView.findViewById(R.id.action_profile);
        this.ivPersonProfilePic = (ImageView)rootView.findViewById(R.id.ivPersonProfilePic);
        this.tvPersonName = (TextView)rootView.findViewById(R.id.tvPersonName);
        this.walletBalance = (TextView)rootView.findViewById(R.id.walletBalance);

        this.tvPersonPhone = (TextView)rootView.findViewById(R.id.tvPersonPhone);
        this.tvPersonEmail = (TextView)rootView.findViewById(R.id.tvPersonEmail);
        this.tvUserRating = (TextView)rootView.findViewById(R.id.tvUserRating);
        this.cartCountTextView = (TextView)rootView.findViewById(R.id.cartCountTextView);
        this.appVersion = (TextView)rootView.findViewById(R.id.appVersion);

        // Each menu row only forwards its own id to onButtonHomeClick, where all row actions live.
        // A new row needs both a listener here and a case there.
        RelativeLayout accountMessages = rootView.findViewById(R.id.account_messages);
        RelativeLayout accountOrders = rootView.findViewById(R.id.account_orders);
        RelativeLayout accountWallet = rootView.findViewById(R.id.account_wallet);
        RelativeLayout accountContact = rootView.findViewById(R.id.account_contact);
        RelativeLayout accountAbout = rootView.findViewById(R.id.account_about);
        RelativeLayout accountTerms = rootView.findViewById(R.id.account_terms);
        RelativeLayout accountPrivacyPolicy = rootView.findViewById(R.id.account_privacy_policy);
        RelativeLayout navShare = rootView.findViewById(R.id.nav_share);
        RelativeLayout navRate = rootView.findViewById(R.id.nav_rate_app);
        RelativeLayout navSignOut = rootView.findViewById(R.id.signOut);

        accountMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.account_messages);
            }
        });

        accountOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.account_orders);
            }
        });

        accountWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.account_wallet);
            }
        });

        accountContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.account_contact);
            }
        });

        accountAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.account_about);
            }
        });

        accountTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.account_terms);
            }
        });

        accountPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.account_privacy_policy);
            }
        });

        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.nav_share);
            }
        });

        navRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.nav_rate_app);
            }
        });

        navSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onButtonHomeClick(R.id.signOut);
            }
        });

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Looked up on the activity's nav host view, so the activity must already contain
        // R.id.nav_host_fragment when this view is created. The click handlers and dialog buttons
        // below all use this controller.
        this.navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        this.action_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                navController.navigate(R.id.profile);
            }
        });

        // Fills the header once the profile arrives. Any exception, for example from a null
        // settingsModule or profile field, is logged and skips the remaining updates in the block.
        userProfileListener = new UserProfileListener() {
            @Override
            public void onProfileReady(Profile profile, boolean isChanged) {
                try {

                    // level 2 sees all order requests, level 3 only its assigned deliveries
                    if(profile.level == 2.0) {
                        OrderRequest.loadAllOrderRequests(systemOrdersRequestsListener);
                    }
                    else if(profile.level == 3.0) {
                        OrderRequest.loadMyAssignedDeliveryRequests(systemOrdersRequestsListener);
                    }



                    // For levels other than 2 and 3 no requests are loaded, so the badge keeps its
                    // layout-defined state.
                    tvPersonName.setText(profile.getUsername());
                    tvPersonPhone.setText(profile.getUserPhone());
                    tvPersonEmail.setText(profile.getEmail());
                    tvUserRating.setText(profile.getLevel()+"");
                    // Currency and balance are joined by a single space. If settingsModule is
                    // still null, this line throws and the photo below is not loaded.
                    walletBalance.setText(settingsModule.currency +" "+ profile.getWalletBalance());


                    Constants.DisplayImage(getContext(), profile.getPhotoUrl(), ivPersonProfilePic);
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                }

            }

            @Override
            public void onUserProfilesReady(HashMap<String, Profile> usersList) {

            }

            @Override
            public void onUserProfilesReady(ArrayList<Profile> users) {

            }

            @Override
            public void onContactDeleted(Profile user, String email) {

            }

            @Override
            public void onProfileFail(String cause, boolean isProfileAsk) {

            }


        };
        // Receives order requests from the profile listener's load call. It only drives the cart
        // count badge and ignores failures and insertions.
        this.systemOrdersRequestsListener = new OrdersRequestsListener() {
            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> requests, boolean isFinished) {
                try {
                    // The count is shown only for a non-empty result. An empty result hides the
                    // badge. isFinished is not consulted.
                    if (requests.size() > 0) {
                        cartCountTextView.setText(String.valueOf(requests.size()));
                        cartCountTextView.setVisibility(View.VISIBLE);
                    } else {
                        cartCountTextView.setVisibility(View.GONE);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(String cause, boolean isClosable) {

            }

            @Override
            public void onInsertionSuccess(String request, boolean isFinished) {

            }


        };
        // Second link of the chain: settings must arrive before the profile loads, so the currency
        // is in place when the balance is shown. Each settings delivery starts another profile
        // load.
        paymentsListener = new PaymentsListener() {
            @Override
            public void onPaymentsReady(Settings settings, boolean isChanged) {
                settingsModule = settings;

                    Profile.LoadUserProfile(userProfileListener);
            }

            @Override
            public void onPaymentsUpdated(String feedback) {

            }

            @Override
            public void onPaymentsFailed(String fault, boolean is) {
                // A settings failure shows its text but ends the chain, so no profile or badge is
                // loaded on this resume.
                Toast.makeText(getContext(), fault, Toast.LENGTH_SHORT).show();
            }
        };

        try {

            // The label comes from this literal, not from the installed package, so it reads
            // "V0.0.6" until this string is edited.
            String version = "0.0.6";
            this.appVersion.setText("V"+version);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return rootView;
    }


    /**
     * Maps a tapped row id to its action; an id with no case does nothing. Navigation calls are
     * wrapped, so a destination that cannot be reached from the current graph position only prints
     * a stack trace.
     */
    public void onButtonHomeClick(int itemId) {
        switch (itemId) {

            case R.id.account_terms:
                try {
                    navController.navigate(R.id.terms_and_conditions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.account_privacy_policy:
                try {
                    navController.navigate(R.id.privacy_policy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.account_about:
                try {
                    navController.navigate(R.id.about);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.account_contact:
                try {
                    navController.navigate(R.id.contact_u_s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.nav_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared link is built from this app's package name; package "com.example.app"
                // gives a listing URL ending in "?id=com.example.app".
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                // A chooser is shown so the user picks which app receives the link.
                startActivity(Intent.createChooser(sendIntent, "Share"));

                break;
            case R.id.nav_rate_app:
                // The market: scheme opens the store app; when no activity handles it, the catch
                // opens the same listing over http instead.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store out of the back stack once the user leaves it, and
                // MULTIPLE_TASK with NEW_DOCUMENT opens it in a separate document task.
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    // Falls back to the web listing over http for devices with no app handling
                    // market: links.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }

                break;

            case R.id.account_wallet:

                try {

                    Intent intentLoginWall = new Intent(getContext(), WalletActivity.class);
                    // Launched for a result under the top-up request code defined in the modules
                    // constants class.
                    startActivityForResult(intentLoginWall, com.solrino.modules.constants.Constants.YB_REQUEST_TOPUP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;



            case R.id.account_orders:

                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("target", "complete_orders");

                    navController.navigate(R.id.complete_orders, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.account_messages:

                try {
                    navController.navigate(R.id.messages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.signOut:
                try {
                    // Sign-out runs before navigation. If navigate throws, the user is already
                    // signed out but stays on this screen and sees the retry toast.
                    FirebaseAuth.getInstance().signOut();
                    navController.navigate(R.id.navigation_glossary);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getContext(), "Try Again", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from LoginActivity signed in starts the data
        // chain without recreating the fragment.
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {

            builder = new AlertDialog.Builder(getContext());
            // Not cancelable, so the user must choose: Yes opens LoginActivity, No goes home.
            builder.setMessage(R.string.dialog_message)
                    .setTitle(R.string.dialog_title)
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(getContext(), LoginActivity.class));
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Leaves this screen so the account view is not left open
                                    // without a user.
                                    navController.navigate(R.id.home);
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    else {
        // Starts the chain of settings, then profile, then order requests. Each resume repeats it,
        // refreshing the header and badge.
        Settings.ReadSystemPayments(paymentsListener);

    }

    }
}
