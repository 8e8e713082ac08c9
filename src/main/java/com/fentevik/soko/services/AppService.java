/*
 * Background service that, on each start, watches the signed-in user's notifications node in
 * Firebase Realtime Database. Each added entry becomes a system notification, and the entry is
 * then deleted. The service also reads the user's profile once, and when its level is 2 it watches
 * client orders whose notified child is false and posts an order notification for each. Listener
 * references are kept in fields so that removeListeners can detach the previous start's listeners
 * before new ones attach, and again at destroy. The service is started rather than bound, and at
 * destroy it broadcasts a restart action while a user was signed in.
 */
package com.fentevik.soko.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.ClientOrder;
import com.solrino.modules.NotificationContactRequestAndMessage;
import com.solrino.modules.Profile;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.fentevik.soko.MainActivity;
import com.fentevik.soko.R;
import com.fentevik.soko.activities.messaging.ActivityChat;
import com.fentevik.soko.activities.messaging.ActivityNotifications;
import com.fentevik.soko.constants.StaticInfo;

public class AppService extends Service {

    private FirebaseAuth mAuth;
    /**
     * Captured at each start. The callbacks check it for null but never re-read the auth state.
     */
    private FirebaseUser currentUser;
    // What the last start attached, removed before the next start attaches its own and at destroy.
    private DatabaseReference notificationsRef;
    /**
     * Null means nothing is attached, so removeListeners skips the detach.
     */
    private ChildEventListener notificationsListener;
    /**
     * Set only by ListenToNewOrders, so both stay null for users whose profile level is not 2.
     */
    private Query newOrdersQuery;
    private ChildEventListener newOrdersListener;

    public AppService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mAuth = FirebaseAuth.getInstance();
        currentUser  = mAuth.getCurrentUser();
        // The service can be started many times. Without detaching first, each start would add
        // another listener, and every entry would be shown once per start.
        removeListeners();
        try {
            // When no user is signed in, getUid throws here. The catch only prints the trace, so
            // no listener is attached and the method still returns START_STICKY.
            final DatabaseReference userNotificationsRef= FirebaseDatabase.getInstance().getReference().child("notifications").child(currentUser.getUid());
            //noinspection ConstantConditions

            notificationsRef = userNotificationsRef;
            // onChildAdded fires once for each child already under the node when the listener
            // attaches, and then for each new one. Entries that are not deleted would be delivered
            // again on every start.
            notificationsListener = userNotificationsRef.addChildEventListener(new ChildEventListener() {
                @Override

                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {

                    if (currentUser != null) {

                        NotificationContactRequestAndMessage obj = new NotificationContactRequestAndMessage();
                        obj = (NotificationContactRequestAndMessage) FireBaseHelper.readSnapShotSingleObject(dataSnapshot, obj.getClass());

                        String message = obj.Message;
                        String FriendEmail = obj.SenderEmail;
                        String FriendsFullName = obj.Username;
                        // The type defaults to 1 when absent. For example, a stored "2" sends the
                        // tap to ActivityNotifications, while a missing value goes to
                        // ActivityChat.
                        int notificationType=1;
                        if (obj.NotificationType!=null){
                            notificationType = Integer.parseInt(obj.NotificationType);
                        }

                        // Only senders other than StaticInfo.UserCurrentChatFriendEmail get a
                        // notification. Both branches delete the entry so that it is not
                        // redelivered on the next attach.
                        if (!StaticInfo.UserCurrentChatFriendEmail.equals(FriendEmail)) {
                            alertDialogue(FriendEmail, FriendsFullName, message, notificationType,obj);
                            //delete
                            userNotificationsRef.child(dataSnapshot.getKey()).removeValue();

                            Log.e("AppService", "same UserCurrentChatFriendEmail");
                        } else {
                            //delete message
                            userNotificationsRef.child(dataSnapshot.getKey()).removeValue();


                        }


                    }

                }

                @Override

                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

                }

                @Override

                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                }

                @Override

                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

                }

                @Override

                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });


            //listen to order notifications if current user's level is 2
            LoadClientProfile();



        }catch (Exception e){

            e.printStackTrace();
        }




        // START_STICKY asks the system to recreate the service after killing it and to call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches both listeners so that the destroyed instance stops posting notifications.
        removeListeners();

        // The broadcast goes out only if a user was signed in at the last start.
        if (currentUser!=null){

            Intent intent = new Intent("com.fentevik.soko.restartservice");
            sendBroadcast(intent);


        }
    }

    public void LoadClientProfile() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();

        // currentUser is non-null here, because this runs only after getUid succeeded in
        // onStartCommand.
        String User_path = Profile.KeyTable + "/" + currentUser.getUid();
        // A single-value read fires once and removes itself, so nothing needs tracking for
        // removeListeners.
        databaseReference.child(User_path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                Profile p = (Profile) FireBaseHelper.readSnapShotSingleObject(dataSnapshot,Profile.class);


                // A missing profile gives a null p. The resulting exception is caught and logged,
                // so a missing profile or any level other than 2 simply skips order listening.
                try {
                    if (p.level==2){
                        ListenToNewOrders();

                    }



                }catch (Exception e)
                {
                    Log.e("TAG",e.getMessage());
                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        } );
    }

    private void ListenToNewOrders()
    {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        // Two starts whose profile reads both answer level 2 still leave one listener.
        if (newOrdersListener != null) newOrdersQuery.removeEventListener(newOrdersListener);
        //noinspection ConstantConditions
        newOrdersQuery = databaseReference.child(ClientOrder.KeyTable).orderByChild("notified").equalTo(false);
        newOrdersListener = newOrdersQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {

                if (currentUser != null) {

                    ClientOrder obj = new ClientOrder();
                    obj = (ClientOrder) FireBaseHelper.readSnapShotSingleObject(dataSnapshot, obj.getClass());
                    // Each matching order posts one notification through ShowOrderNotification.
                    ShowOrderNotification(obj);


                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    private void removeListeners() {
        // Each reference is used only when its listener is non-null, because the listener is
        // assigned after its reference.
        if (notificationsListener != null) notificationsRef.removeEventListener(notificationsListener);
        if (newOrdersListener != null) newOrdersQuery.removeEventListener(newOrdersListener);
        // Nulling the fields lets a later call, including the one at destroy, skip listeners that
        // were already removed.
        notificationsListener = null;
        newOrdersListener = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }



    private  void  alertDialogue(String FriendEmail,String FriendsFullName, String Message, int chatType,NotificationContactRequestAndMessage note){
        // The channel id matches the channel created below on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "messaging_chanel");
        NotificationCompat.BigTextStyle bothTextsVersion = new NotificationCompat.BigTextStyle();
        bothTextsVersion.bigText(Message);
        bothTextsVersion.setBigContentTitle(FriendsFullName);

        bothTextsVersion.setSummaryText(Message);

        builder.setSmallIcon(R.mipmap.icon);
        builder.setContentTitle(FriendsFullName);
        builder.setContentText(Message);

        builder.setStyle(bothTextsVersion);
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);
        builder.setTicker("New Message");




        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


        // Any type not listed below opens MainActivity.
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        // From API 26 a notification needs a channel. Creating a channel whose id already exists
        // does not add a duplicate, so calling this on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "messaging_chanel" ,
                    "Messaging Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(mChannel);
            builder.setChannelId("messaging_chanel"); // Channel ID
        }

        // Types 1 and 3 open the chat with the whole entry as a Serializable extra plus the
        // sender's name. Type 2 opens ActivityNotifications, and type 4 opens MainActivity flagged
        // to show admin orders.
        if (chatType ==  1 || chatType == 3){

            intent = new Intent(this.getApplicationContext(), ActivityChat.class);
            Bundle myBundle = new Bundle();
            myBundle.putSerializable("notificationContactRequestAndMessage", note);
            intent.putExtras(myBundle);
            intent.putExtra("FriendFullName", FriendsFullName);

        }
        else if (chatType == 2){

            intent = new Intent(this.getApplicationContext(), ActivityNotifications.class);
        }
        else if (chatType == 4){
            intent = new Intent(this.getApplicationContext(), MainActivity.class);
            intent.putExtra("openAdminOrders", true);

        }

        // Added after routing so that every target activity receives the sender's email.
        intent.putExtra("FriendEmail", FriendEmail);

        int NotificationID = Tools.createUniqueIdPerUser(FriendEmail);

        // The same id serves as the request code and the notification id. With
        // FLAG_UPDATE_CURRENT, a matching pending intent takes this intent's extras. Notifying
        // with an id that is already showing replaces that notification.
        builder.setContentIntent(PendingIntent.getActivity(this, NotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(NotificationID, builder.build());

    }

    private void ShowOrderNotification(ClientOrder obj) {
        // Order notifications use their own channel, created below on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "orders_notifications");

        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        // Request code 0 with no flags reuses any existing matching pending intent unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);


        NotificationCompat.BigTextStyle notificationShape = new NotificationCompat.BigTextStyle();
        notificationShape.bigText("Please Go And Close unfinished business from your clients....");
        notificationShape.setBigContentTitle("You Have new Orders from clients waiting");


        notificationShape.setSummaryText("New Order");

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.icon);
        builder.setContentTitle("Orders");
        builder.setContentText("You have orders from clients");
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(notificationShape);


        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "orders_notifications",
                    "Orders Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(mChannel);


            builder.setChannelId("orders_notifications"); // Channel ID
        }

        // The fixed id 0 makes each order replace the previous order notification instead of
        // stacking. For example, three unnotified orders arriving together leave one notification.
        manager.notify(0, builder.build());


        // Called once per delivered order, after its notification has been posted.
        ClientOrder.UpdateNotification(obj);
    }
}
