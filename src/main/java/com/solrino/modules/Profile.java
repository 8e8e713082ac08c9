/*
 * Keeps a user profile in the Realtime Database under profiles/<uid> and holds the static calls
 * that read and write it. Every read is a single-value listen whose result goes to a
 * UserProfileListener, OnObjectExistListener or DeliveryGuyPositionListener. Most writes target a
 * child of the signed-in user's node and fire without waiting; contact, level and credit changes
 * report back. Wallet changes go through transactions on the same walletBalance child: AddCredit
 * adds and WalletCharge subtracts. Contacts live apart under friends/<uid>/<friendId>: AddContact
 * writes them, LoadUserFriends reads them and DeleteContact removes them, while position updates
 * write both the latest position and a per-day history.
 */
package com.solrino.modules;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.constants.Constants;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.DeliveryGuyPositionListener;
import com.solrino.modules.listeners.OnObjectExistListener;
import com.solrino.modules.listeners.TransactionListener;
import com.solrino.modules.listeners.UserProfileListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Database mapping fills the public fields by name, and with this annotation it skips stored keys
 * that have no matching field, such as the notificationTokens map that AddNotificationTocken
 * writes into the same node.
 */
@IgnoreExtraProperties
public class Profile implements Serializable {

    /**
     * Root child for profiles; each profile sits under the signed-in uid, or under its id field
     * when AddProfile, UpdateProfile or UpdateUserLevel address it.
     */
    public static String KeyTable = "profiles";
    /**
     * Root child for the position history that UpdateUserProfileLocation appends to, keyed by day,
     * then uid, then the position's timestamp.
     */
    public static String KeyTableDailyUserMovements = "DailyUserMovements";

    private static final String TAG = Profile.class.getSimpleName();

    /**
     * AddProfile, UpdateProfile and UpdateUserLevel address the node by this value, so a record
     * written here is only found by the uid-based calls when it equals that uid.
     */
    public String id;
    public String username;
    public String email;
    public String photoUrl;
    public String userPhone;
    public String address;
    public String dateOfBirth;
    public Country activeCountry;
    public String registrationToken;
    /**
     * Set by UpdateVisionAndTime from its time argument.
     */
    public long lastSeenTimeMillis;
    /**
     * Stored as a double: AddProfile sets 1, UpdateUserLevel writes an int, and LoadDeliveryGuys
     * selects profiles whose value equals 3.
     */
    public double level;
    /**
     * AddProfile and UpdateProfile set this from System.currentTimeMillis(), a whole number held
     * in a double.
     */
    public double lastLoginTime;
    /**
     * On the server this changes through transactions (AddCredit, WalletCharge); this copy is what
     * was last read, and those calls do not refresh it.
     */
    public double walletBalance;
    public String appVersion;
    public double appVersionCode;
    public String personGivenName;
    public String personFamilyName;

    /**
     * Latest position, overwritten by UpdateUserProfileLocation and read on its own by
     * checkDeliveryGuyLatestPosition.
     */
    public Position lastSeenPosition;

    public long minimumDeliveryAmount;

    /**
     * The database needs a no-argument constructor to build a Profile from a snapshot; fields stay
     * null or zero until filled.
     */
    public Profile(){
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setLevel(double level) {
        this.level = level;
    }

    public void setLastLoginTime(double lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    /**
     * The long argument is widened into the double field, so 500 is held as 500.0.
     */
    public void setWalletBalance(long walletBalance) {
        this.walletBalance = walletBalance;
    }

    public void setPersonGivenName(String personGivenName) {
        this.personGivenName = personGivenName;
    }

    public void setPersonFamilyName(String personFamilyName) {
        this.personFamilyName = personFamilyName;
    }

    public double getWalletBalance() {
        return walletBalance;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getAddress() {
        return address;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public double getLevel() {
        return level;
    }

    public double getLastLoginTime() {
        return lastLoginTime;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public String getPersonGivenName() {
        return personGivenName;
    }

    public String getPersonFamilyName() {
        return personFamilyName;
    }

    /**
     * Records the token as a key under notificationTokens with the value true, so adding the same
     * token twice leaves a single entry. A null token is ignored, and any exception, including the
     * one from having no signed-in user, is caught and printed.
     */
    public static void AddNotificationTocken(String token) {
        if (token!=null){
            try {
                FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
                FirebaseDatabase database=FirebaseDatabase.getInstance();
                DatabaseReference ref1=database.getReference();
                ref1.child(KeyTable).child(fUser.getUid()).child("notificationTokens").child(token).setValue(true);
                Log.e(TAG, "Added");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads profiles/<uid> once and reports true only when something is stored there; an empty
     * node gives false.
     */
    public static void isProfileExist(String uid, final OnObjectExistListener<Profile> onObjectExistListener){
        DatabaseReference mUserDatabase = FirebaseDatabase.getInstance().getReference().child(KeyTable).child(uid);
        mUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                boolean exist=false;
                if (dataSnapshot.exists()) {
                    exist=true;
                }
                onObjectExistListener.onDataChanged(exist);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Overwrites only photoUrl on the signed-in user's node. With no user signed in, getUid
     * throws, and nothing here catches it.
     */
    public static void UploadProfilePhoto(String photoUrl){
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseDatabase database=FirebaseDatabase.getInstance();
        DatabaseReference ref1=database.getReference();
        ref1.child(KeyTable).child(fUser.getUid()).child("photoUrl").setValue(photoUrl);
        Log.e("lol", "Added");
    }

    /**
     * Three separate writes to the signed-in user's node; they are not applied as one atomic
     * update.
     */
    public static void UpdateVisionAndTime(long time,double appVersionCode,String appVersion){
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseDatabase database=FirebaseDatabase.getInstance();
        DatabaseReference ref1=database.getReference();
        ref1.child(KeyTable).child(fUser.getUid()).child("lastSeenTimeMillis").setValue(time);
        ref1.child(KeyTable).child(fUser.getUid()).child("appVersionCode").setValue(appVersionCode);
        ref1.child(KeyTable).child(fUser.getUid()).child("appVersion").setValue(appVersion);
    }

    public Country getCountry() {
        return activeCountry;
    }

    /**
     * Picks a country in this order: the profile's own activeCountry, then the SIM's ISO code,
     * then the network's ISO code on phones that are not CDMA. Only two-letter codes are looked
     * up. Otherwise, or on any exception (a null profile included), the empty Country made first
     * is returned.
     */
    public static Country getCountry(Context context, Profile profile) {
        Country country=new Country();
        try {
            if (profile.getCountry()==null){
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String iso = tm.getSimCountryIso();
                    // An empty or null SIM code falls through to the network check below.
                    if (iso != null && iso.length()==2) { // ISO 3166-1 alpha-2 code
                        country = Country.getCountryByISO(iso);
                    } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                        iso = tm.getNetworkCountryIso();
                        if (iso != null && iso.length()==2) { // ISO 3166-1 alpha-2 code
                            country = Country.getCountryByISO(iso);
                        }
                    }
                    return country;
                } catch (Exception e) {
                    e.printStackTrace();
                    return country;
                }

            }else {
                return profile.getCountry();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return country;
        }

    }

    /**
     * Reads, once, every profile whose level equals 3 and hands them over as the map the helper
     * builds; a cancelled query passes on the database's message.
     */
    public static void LoadDeliveryGuys(final UserProfileListener userProfileListener){

        try {
            DatabaseReference mUserDatabase;
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            mUserDatabase = database.getReference().child(Profile.KeyTable);
            ValueEventListener valueEventListener=new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    HashMap<String,Profile> profiles = FireBaseHelper.readSnapShotHashMap
                            (dataSnapshot, Profile.class);

                    userProfileListener.onUserProfilesReady(profiles);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    userProfileListener.onProfileFail(databaseError.getMessage(),false);
                }
            };

            mUserDatabase.orderByChild("level").equalTo(3).addListenerForSingleValueEvent(valueEventListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads profiles/<uid> once and passes whatever the helper builds from the snapshot on with
     * true. A cancelled read gives a fixed message instead of the database's own.
     */
    public static void LoadUserProfile(String uid,final UserProfileListener userProfileListener){

        try {
            DatabaseReference mUserDatabase = FirebaseDatabase.getInstance().getReference().child(KeyTable).child(uid);
            mUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Profile profile=FireBaseHelper.readSnapShotSingleObject(dataSnapshot,Profile.class);
                    userProfileListener.onProfileReady(profile,true);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    userProfileListener.onProfileFail("onCancelled was encountered",false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read as the uid overload, for the signed-in user. The uid is read inside the try, so
     * with no user signed in the exception is caught and printed.
     */
    public static void LoadUserProfile(final UserProfileListener userProfileListener){
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();

        try {
            DatabaseReference mUserDatabase = FirebaseDatabase.getInstance().getReference().child(KeyTable).child(fUser.getUid());
            mUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Profile profile=FireBaseHelper.readSnapShotSingleObject(dataSnapshot,Profile.class);
                    userProfileListener.onProfileReady(profile,true);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    userProfileListener.onProfileFail("onCancelled was encountered",false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the profile whose email is the given one, once. A null email, or none found, fails.
     */
    public static void LoadUserProfileByEmail(String email,final UserProfileListener userProfileListener){
        if (email == null) {
            userProfileListener.onProfileFail("No profile has this email",false);
            return;
        }
        try {
            DatabaseReference mUserDatabase = FirebaseDatabase.getInstance().getReference().child(KeyTable);
            // limitToFirst(1) keeps at most one match, so when two profiles share an email only
            // the first in key order comes back.
            mUserDatabase.orderByChild("email").equalTo(email).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<Profile> profiles=FireBaseHelper.readSnapShot(dataSnapshot,Profile.class);
                    // A missing email shows up as an empty result, not as an error, and is
                    // reported with the same message as a null email.
                    if (profiles.isEmpty())
                        userProfileListener.onProfileFail("No profile has this email",false);
                    else
                        userProfileListener.onProfileReady(profiles.get(0),true);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    userProfileListener.onProfileFail(databaseError.getMessage(),false);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Reads only the lastSeenPosition child of the given profile, once, so the rest of the profile
     * is not fetched and later moves are not followed.
     */
    public static void checkDeliveryGuyLatestPosition(String deliveryGuyID, final DeliveryGuyPositionListener deliveryGuyPositionListener){

        try {
            DatabaseReference mUserDatabase = FirebaseDatabase.getInstance().getReference().child(KeyTable).
                    child(deliveryGuyID).child("lastSeenPosition");
            mUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Position position=FireBaseHelper.readSnapShotSingleObject(dataSnapshot,Position.class);
                    deliveryGuyPositionListener.onPositionChanged(position);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    deliveryGuyPositionListener.onError(databaseError.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Sets lastLoginTime to now and level to 1 on the caller's own object, so the caller sees them
     * too. It then writes the whole object over profiles/<id>, replacing everything stored there,
     * notificationTokens included.
     */
    public static void AddProfile(Profile profile){

        if (profile!=null){
            FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
            FirebaseDatabase database=FirebaseDatabase.getInstance();

            profile.lastLoginTime=System.currentTimeMillis();
            profile.level=1;

            DatabaseReference ref1=database.getReference();
            ref1.child(KeyTable).child(profile.id).setValue(profile);

            Log.e(TAG, "Added");
        }

    }

    /**
     * Adds amount to the signed-in user's walletBalance in a transaction, then shows a toast and
     * reports the outcome. A negative amount lowers the balance, with no check against zero such
     * as WalletCharge makes.
     */
    public static void AddCredit(final double amount, final Context context, String note, final TransactionListener transactionListener){
        try{
            final FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            // One transaction reads and credits the balance, so a charge or credit made at the same
            // time is not lost.
            ref.child(KeyTable).child(fUser.getUid()).child("walletBalance").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData currentData) {
                    // Starting from zero means an empty balance with amount 30 becomes 30, and a
                    // stored 120 becomes 150. If a local run starts from a value the server does
                    // not hold, the server's value makes the transaction run again.
                    double balance=0;

                    if (currentData.getValue()!=null){
                        // stored balance may come back as Long or Double
                        balance = ((Number) currentData.getValue()).doubleValue();
                    }

                    currentData.setValue(balance+amount);
                    return Transaction.success(currentData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot snapshot) {
                    // An error and an uncommitted run both count as failure.
                    if (databaseError == null && committed) {
                        Toast.makeText(context,"Top-Up Success",Toast.LENGTH_SHORT).show();
                        transactionListener.onTransactionComplete("Top-Up Success",true);
                    } else {
                        Toast.makeText(context,"Failed!, Contact our customer service",Toast.LENGTH_SHORT).show();
                        transactionListener.onTransactionComplete("Failed!, Contact our customer service",false);
                    }
                }
            });



        }catch (Exception e){
            // A failure thrown before the transaction starts, such as having no signed-in user,
            // reaches the listener without a toast.
            Log.e(KeyTable, null, e);
            transactionListener.onTransactionComplete(e.getMessage(),false);
        }

    }

    /**
     * Takes amount from a wallet balance in one transaction, so a charge made at the same time is
     * not lost, and a balance below amount is left as it is (aborted); the caller says what follows.
     */
    public abstract static class WalletCharge implements Transaction.Handler {
        /**
         * Set once in the constructor and used on every rerun of doTransaction, so each retry
         * charges the same amount.
         */
        private final double amount;

        public WalletCharge(double amount) {
            this.amount = amount;
        }

        /**
         * Worked case with amount 30: a balance of 100 becomes 70; a balance of 20 aborts, so
         * onComplete sees committed false; a balance of exactly 30 becomes 0, since only a smaller
         * balance aborts.
         */
        @Override
        public Transaction.Result doTransaction(MutableData currentData) {
            // Not read yet: the server runs the transaction again with its value.
            if (currentData.getValue() == null) return Transaction.success(currentData);
            // Number covers a balance stored either as a whole value (Long) or a fractional one
            // (Double).
            double balance = ((Number) currentData.getValue()).doubleValue();
            if (balance < amount) return Transaction.abort();
            currentData.setValue(balance - amount);
            return Transaction.success(currentData);
        }
    }

    /**
     * Makes two independent writes for the signed-in user: it overwrites lastSeenPosition and
     * appends the same position to today's history. Each write only logs its outcome, and a null
     * position does nothing.
     */
    public static void UpdateUserProfileLocation(Position position){

        if (position!=null){
            try {
                FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
                FirebaseDatabase database=FirebaseDatabase.getInstance();

                DatabaseReference ref1=database.getReference();
                ref1.child(KeyTable).child(fUser.getUid()).child("lastSeenPosition").setValue(position).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.e(TAG, "position updated");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });


                // The history key is the position's lastUpdateTimeMillis, so two positions with
                // the same timestamp on one day share an entry and the later write wins.
                // Constants.todayTodayDate() picks the day bucket when the call runs.
                ref1.child(KeyTableDailyUserMovements).child(Constants.todayTodayDate()).child(fUser.getUid())
                        .child(""+position.lastUpdateTimeMillis).setValue(position).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.e(TAG, "New position added");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes only lastLoginTime (now) to profiles/<id>; no other field of the given profile is
     * sent.
     */
    public static void UpdateProfile(Profile profile){

        if (profile!=null){
            FirebaseDatabase database=FirebaseDatabase.getInstance();

            DatabaseReference ref1=database.getReference();
            ref1.child(KeyTable).child(profile.id).child("lastLoginTime").setValue(System.currentTimeMillis());

            Log.e(TAG, "Added");
        }

    }

    /**
     * Reads friends/<uid> once. Each entry that AddContact writes holds id, email, username and
     * photoUrl, so Profiles built from such entries have the other fields at their defaults.
     */
    public static void LoadUserFriends(final UserProfileListener userProfileListener){
        try {
            final FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
            DatabaseReference mUserDatabase = FirebaseDatabase.getInstance().getReference().child("friends").child(fUser.getUid());
            mUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<Profile> profiles = new ArrayList<>();
                    // An exception from reading the entries, or from the listener's own
                    // onUserProfilesReady, is passed to onProfileFail.
                    try{

                        profiles=FireBaseHelper.readSnapShot(dataSnapshot,Profile.class);

                        userProfileListener.onUserProfilesReady(profiles);
                        Log.e(TAG, "Contact list is updated");


                    }catch (Exception e){
                        e.printStackTrace();
                        userProfileListener.onProfileFail(e.getMessage(),false);
                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    userProfileListener.onProfileFail(databaseError.getMessage(),false);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Stores the friend under friends/&lt;my uid&gt;/&lt;friend id&gt; with the fields the friend list
     * shows: id, email, username and photoUrl. A whole Profile would also store zeros or stale
     * copies of the friend's level, wallet balance and the like.
     */
    public static void AddContact(final UserProfileListener userProfileListener,final Profile friend){
        final FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        HashMap<String, Object> contact = new HashMap<>();
        contact.put("id", friend.getId());
        contact.put("email", friend.getEmail());
        contact.put("username", friend.getUsername());
        contact.put("photoUrl", friend.getPhotoUrl());
        // setValue replaces any entry already stored for this friend, so adding the same friend
        // twice keeps one entry holding the newest fields.
        FirebaseDatabase.getInstance().getReference().child("friends").child(fUser.getUid()).child(friend.getId()).setValue(contact).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // On success the friend object given is handed back, not a fresh read.
                if (task.isSuccessful())
                    userProfileListener.onProfileReady(friend,true);
                else
                    userProfileListener.onProfileFail(task.getException().getMessage(),false);
            }
        });
    }

    /**
     * Removes friends/<uid>/<selected id>. Removing an id that is not there still succeeds, so
     * onContactDeleted is called in that case too.
     */
    public static void DeleteContact(final UserProfileListener userProfileListener,final Profile selectedUser){
        final FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference mUserDatabase = FirebaseDatabase.getInstance().getReference().child("friends").child(fUser.getUid());

        mUserDatabase.child(selectedUser.getId()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // A failed remove is reported by the failure listener below.
                if (!task.isSuccessful()) return;
                Log.e(TAG, "Your contact has been deleted");
                userProfileListener.onContactDeleted(selectedUser,"Your contact has been deleted.");

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                userProfileListener.onProfileFail(e.getMessage(),false);
            }
        });

    }


    /**
     * Finds up to 25 profiles whose username starts with name, ignoring case, with one
     * single-value query.
     */
    public static void SearchUsers(final UserProfileListener userProfileListener,final String name){
        try {
            DatabaseReference mUserDatabase = FirebaseDatabase.getInstance().getReference().child(KeyTable);

            // The range holds every case of the typed text; of it, up to 25 names that start with the
            // typed text, whatever the case of either: "ama owusu" finds "Ama Owusu".
            final String prefix = name.toLowerCase();
            // For name "Am" the range runs from "AM" to "am" plus the end marker. "Amadu" lies
            // inside because uppercase sorts before lowercase. "Kofi" also lies inside and is
            // dropped by the filter below, while "kofi" lies outside.
            mUserDatabase.orderByChild("username").startAt(name.toUpperCase()).endAt(prefix + "\uf7ff").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<Profile>  users = new ArrayList<>();
                    for (Profile user : FireBaseHelper.readSnapShot(dataSnapshot, Profile.class)) {
                        // The 25 cap counts only names that pass the prefix filter; matching names
                        // past the 25th are read but dropped.
                        if (user.getUsername().toLowerCase().startsWith(prefix) && users.size() < 25) users.add(user);
                    }
                    userProfileListener.onUserProfilesReady(users);


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    userProfileListener.onProfileFail(databaseError.getMessage(),false);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes level to the selected profile. On success the same object is passed back, and its
     * level field still holds the old value, so a caller showing it has to apply the new level
     * itself.
     */
    public static void UpdateUserLevel(final UserProfileListener userProfileListener, final Profile selectedUser, int level){
        DatabaseReference mUserDatabase = FirebaseDatabase.getInstance().getReference().child(KeyTable).child(selectedUser.getId());
        mUserDatabase.child("level").setValue(level).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // A rejected write is reported by the failure listener below.
                if (!task.isSuccessful()) return;
                Log.e(TAG, "Profile updated");
                userProfileListener.onProfileReady(selectedUser,true);

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                userProfileListener.onProfileFail(e.getMessage(),false);
            }
        });
    }
}
