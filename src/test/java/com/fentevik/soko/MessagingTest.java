/*
 * Exercises contacts, friend profiles, chat, contact-request and message notifications, order
 * notifications and token storage against the test database, with Robolectric shadows recording
 * notifications, toasts, dialogs and started intents. Each signUp leaves the account it creates
 * signed in, so the order of setup decides the current user, and email() is read straight after a
 * signUp to capture that account's address. Small helpers open activities, send chat text, start
 * AppService and read or write the notifications/<uid> list, and each one ends with idle so
 * database callbacks have run before any assertion. The @After hook signs out so no user carries
 * into the next test.
 */
package com.fentevik.soko;

import static com.fentevik.soko.TestSupport.db;
import static com.fentevik.soko.TestSupport.idle;
import static com.fentevik.soko.TestSupport.launch;
import static com.fentevik.soko.TestSupport.read;
import static com.fentevik.soko.TestSupport.signUp;
import static com.fentevik.soko.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.solrino.modules.ClientOrder;
import com.solrino.modules.NotificationContactRequestAndMessage;
import com.solrino.modules.OrderRequest;
import com.solrino.modules.Profile;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.OrdersRequestsListener;
import com.fentevik.soko.activities.PickUserContact;
import com.fentevik.soko.activities.messaging.ActivityAddContact;
import com.fentevik.soko.activities.messaging.ActivityChat;
import com.fentevik.soko.activities.messaging.ActivityFriendProfile;
import com.fentevik.soko.activities.messaging.ActivityNotifications;
import com.fentevik.soko.constants.StaticInfo;
import com.fentevik.soko.services.AppService;
import com.fentevik.soko.services.MyFirebaseInstanceIDService;
import com.fentevik.soko.services.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is what every notification assertion inspects; lookups by id
     * return null when nothing was posted under that id.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void signOut() {
        // Runs after every test, including failed ones, because FirebaseAuth is a single
        // process-wide instance.
        FirebaseAuth.getInstance().signOut();
    }

    private static String email() {
        // Throws NullPointerException when no one is signed in, because getCurrentUser then
        // returns null.
        return FirebaseAuth.getInstance().getCurrentUser().getEmail();
    }

    private static void signIn(String email) {
        // The sign-in task is not awaited; the idle call below is what lets it complete before the
        // caller acts as the new user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        idle();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so its onCreate database
        // reads are queued; idle lets them deliver before the activity is returned.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static List<String> onScreen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static Intent chatWith(String friendEmail) {
        // ActivityChat reads its partner from the FriendEmail extra.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class).putExtra("FriendEmail", friendEmail);
    }

    private static void send(ActivityChat chat, String text) {
        ((EditText) chat.findViewById(R.id.et_ChatMessage)).setText(text);
        chat.findViewById(R.id.btn_ChatSend).performClick();
        idle();
    }

    /** AppService started for the signed-in user. */
    private static void service() {
        // startCommand(0, 1) passes no flags and start id 1. The service works for whoever is
        // signed in at that moment, so call this after the intended signUp or signIn.
        Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        idle();
    }

    private static List<NotificationContactRequestAndMessage> notes(String uid) {
        // Maps every child of notifications/<uid> into a NotificationContactRequestAndMessage,
        // which gives an empty list when the node is absent.
        return FireBaseHelper.readSnapShot(read("notifications/" + uid), NotificationContactRequestAndMessage.class);
    }

    private static void leaveNotification(String toUid, String fromEmail, String type) {
        NotificationContactRequestAndMessage note = new NotificationContactRequestAndMessage();
        note.SenderEmail = fromEmail;
        note.Username = "Bea Friend";
        note.Message = "Hi there";
        note.NotificationType = type;
        // push() gives each entry a fresh key, so repeated calls add entries instead of
        // overwriting one.
        db().child("notifications").child(toUid).push().setValue(note);
        idle();
    }

    @Test
    public void messagesRowOpensContactsWithAddContactAndFriendProfile() {
        // The friend is signed up first so that their uid and email are captured before the second
        // signUp makes the buyer the current user.
        String friendUid = signUp("Bea Friend", 1);
        String friendEmail = email();
        String uid = signUp("Ann Buyer", 1);
        Profile friend = new Profile();
        friend.id = friendUid;
        friend.email = friendEmail;
        friend.username = "Bea Friend";
        // The friendship is written directly rather than through the add-contact screen, so this
        // test covers only listing and opening it.
        db().child("friends").child(uid).child(friendUid).setValue(friend);
        idle();

        MainActivity main = launch();
        main.findViewById(R.id.navigation_account).performClick();
        idle();
        // The messages row in the Account tab must start PickUserContact as an activity rather
        // than navigate within MainActivity.
        main.findViewById(R.id.account_messages).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PickUserContact.class.getName(), next.getComponent().getClassName());

        // Opens PickUserContact from the very intent MainActivity started, so any extras it set
        // reach the screen.
        PickUserContact contacts = open(PickUserContact.class, next);
        assertTrue(onScreen(contacts).toString(), onScreen(contacts).contains("Bea Friend"));

        contacts.findViewById(R.id.add_contact).performClick();
        assertEquals(ActivityAddContact.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());

        ListView list = contacts.findViewById(R.id.lv_FriendList);
        // Calls the long-click listener directly at position 0, the single friend written above.
        // The first item of the dialog it raises must open ActivityFriendProfile with the friend's
        // email in the Email extra.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        Intent profile = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ActivityFriendProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(friendEmail, profile.getStringExtra("Email"));
    }

    @Test
    public void addContactFindsByNameAndLeavesTheFriendAContactRequest() {
        // System.nanoTime makes the name unique, so the search can match this account and no
        // other.
        String name = "Zed" + System.nanoTime();
        String friendUid = signUp(name, 1);
        String uid = signUp("Ann Buyer", 1);

        ActivityAddContact add = open(ActivityAddContact.class, new Intent());
        ((EditText) add.findViewById(R.id.et_SearchKey)).setText(name.toLowerCase());
        add.findViewById(R.id.btn_Search).performClick();
        idle();
        ListView found = add.findViewById(R.id.lv_AddContactList);
        assertEquals(1, found.getAdapter().getCount());
        // Clicking the single result raises a confirm dialog, and its positive button adds the
        // contact.
        found.performItemClick(found.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The friend is stored under friends/<searcher uid>/<friend uid>.
        assertEquals(name, read("friends/" + uid + "/" + friendUid + "/username").getValue());
        List<NotificationContactRequestAndMessage> requests = notes(friendUid);
        assertEquals(1, requests.size());
        NotificationContactRequestAndMessage request = requests.get(0);
        // Type "2" is the type that, in the AppService test, opens ActivityNotifications, the
        // contact-request screen.
        assertEquals("2", request.NotificationType);
        assertEquals(email(), request.SenderEmail);
        // The searcher gets no entry of their own, and the add screen closes once the contact is
        // saved.
        assertFalse(read("notifications/" + uid).exists());
        assertTrue(add.isFinishing());
    }

    @Test
    public void addContactFindsATwoWordNameTypedInLowerCase() {
        // A name such as "Ama Owusu123" is typed as "ama owusu123"; the space and the case change
        // must still yield exactly this one account.
        String name = "Ama Owusu" + System.nanoTime();
        signUp(name, 1);
        signUp("Ann Buyer", 1);

        ActivityAddContact add = open(ActivityAddContact.class, new Intent());
        ((EditText) add.findViewById(R.id.et_SearchKey)).setText(name.toLowerCase());
        add.findViewById(R.id.btn_Search).performClick();
        idle();
        ListView found = add.findViewById(R.id.lv_AddContactList);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(name, ((Profile) found.getAdapter().getItem(0)).getUsername());
    }

    @Test
    public void addContactRefusesTheUsersOwnAccount() {
        String name = "Yan" + System.nanoTime();
        // Only one account exists here, so the search's first row is the signed-in user.
        String uid = signUp(name, 1);

        ActivityAddContact add = open(ActivityAddContact.class, new Intent());
        ((EditText) add.findViewById(R.id.et_SearchKey)).setText(name);
        add.findViewById(R.id.btn_Search).performClick();
        idle();
        ListView found = add.findViewById(R.id.lv_AddContactList);
        found.performItemClick(found.getChildAt(0), 0, 0);
        idle();

        // Picking oneself only raises a toast, and no friends node is created for the user.
        assertEquals(add.getString(R.string.add_contact_own_account), ShadowToast.getTextOfLatestToast());
        assertFalse(read("friends/" + uid).exists());
    }

    @Test
    public void friendProfileShowsTheFriendAndOpensTheChat() {
        signUp("Bea Friend", 1);
        String friendEmail = email();
        signUp("Ann Buyer", 1);

        ActivityFriendProfile profile = open(ActivityFriendProfile.class,
                new Intent(app, ActivityFriendProfile.class).putExtra("Email", friendEmail));
        assertTrue(onScreen(profile).contains("Bea Friend"));
        assertTrue(onScreen(profile).contains(friendEmail));

        // Send Message passes the profile's email as FriendEmail and the username as
        // FriendFullName.
        profile.findViewById(R.id.btn_SendMessage).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(friendEmail, chat.getStringExtra("FriendEmail"));
        assertEquals("Bea Friend", chat.getStringExtra("FriendFullName"));
    }

    @Test
    public void unknownEmailFindsNoProfileAndNoChat() {
        signUp("Ann Buyer", 1);

        ActivityFriendProfile profile = open(ActivityFriendProfile.class,
                new Intent(app, ActivityFriendProfile.class).putExtra("Email", "nobody@example.com"));
        // An email with no account shows the not-found text here and on the contact-request
        // screen, where Add Contact also stays disabled.
        assertTrue(onScreen(profile).contains(profile.getString(R.string.messaging_profile_not_found)));

        ActivityNotifications request = open(ActivityNotifications.class,
                new Intent(app, ActivityNotifications.class).putExtra("FriendEmail", "nobody@example.com"));
        assertTrue(onScreen(request).contains(request.getString(R.string.messaging_profile_not_found)));
        assertFalse(request.findViewById(R.id.btn_AddContact).isEnabled());

        ActivityChat chat = open(ActivityChat.class, chatWith("nobody@example.com"));
        send(chat, "Anyone?");
        // A chat whose partner has no account refuses to send and shows the chat-not-ready toast
        // instead.
        assertEquals(chat.getString(R.string.chat_not_ready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatShowsMessagesOldestFirstAndNotifiesTheFriend() {
        String friendUid = signUp("Bea Friend", 1);
        String friendEmail = email();
        String uid = signUp("Ann Buyer", 1);
        String myEmail = email();

        // Keeps the controller so the chat can later be taken through pause, stop and destroy.
        ActivityController<ActivityChat> controller = Robolectric.buildActivity(ActivityChat.class, chatWith(friendEmail)).setup();
        idle();
        ActivityChat chat = controller.get();
        // While a chat is open, its partner's email is held in
        // StaticInfo.UserCurrentChatFriendEmail, and destroying the chat resets it to "". The
        // open-chat notification test below runs while this value is set.
        assertEquals(friendEmail, StaticInfo.UserCurrentChatFriendEmail);
        send(chat, "First");
        controller.pause().stop().destroy();
        assertEquals("", StaticInfo.UserCurrentChatFriendEmail);

        // The friend signs in and opens the chat with the first user, so the list shows both
        // messages from the friend's side.
        signIn(friendEmail);
        ActivityChat reply = open(ActivityChat.class, chatWith(myEmail));
        send(reply, "Second");

        List<String> rows = onScreen(reply);
        // The expected header time is formatted as HH:mm in the default locale, the same pattern
        // the rows are checked against.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());
        int first = rows.indexOf("First");
        int second = rows.indexOf("Second");
        assertTrue(rows.toString(), first >= 0 && first < second);
        // Every message row is preceded by a header of "<name>  <time>" with two spaces. The
        // partner's message shows the sender's username, and the viewer's own message shows "Me".
        assertEquals("Ann Buyer  " + time, rows.get(first - 1));
        assertEquals("Me  " + time, rows.get(second - 1));

        // Sending "First" left a type "1" entry holding the text for the friend, and the friend's
        // "Second" left exactly one entry for the first user.
        NotificationContactRequestAndMessage note = notes(friendUid).get(0);
        assertEquals("1", note.NotificationType);
        assertEquals("First", note.Message);
        assertEquals(myEmail, note.SenderEmail);
        assertEquals(1, notes(uid).size());
    }

    @Test
    public void contactRequestAddsTheSenderInTurn() {
        String senderUid = signUp("Bea Friend", 1);
        String senderEmail = email();
        String uid = signUp("Ann Buyer", 1);

        ActivityNotifications request = open(ActivityNotifications.class,
                new Intent(app, ActivityNotifications.class).putExtra("FriendEmail", senderEmail));
        assertTrue(onScreen(request).contains("Bea Friend"));
        request.findViewById(R.id.btn_AddContact).performClick();
        idle();

        assertEquals(senderEmail, read("friends/" + uid + "/" + senderUid + "/email").getValue());
        assertTrue(request.isFinishing());
    }

    @Test
    public void appServiceTurnsEachEntryIntoANotificationOpeningItsScreen() {
        signUp("Cal Friend", 1);
        String otherEmail = email();
        signUp("Bea Friend", 1);
        String friendEmail = email();
        String uid = signUp("Ann Buyer", 1);
        MainActivity main = launch();
        // Launching MainActivity only queues AppService's start intent, since Robolectric records
        // started services without running them, so the test starts it with service().
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());
        service();

        leaveNotification(uid, friendEmail, "2");
        // The notification's id comes from Tools.createUniqueIdPerUser on the sender's email.
        // Tapping it opens ActivityNotifications for that sender, and the database entry is
        // removed once it has been handled.
        Notification request = shadowOf(notifications).getNotification(Tools.createUniqueIdPerUser(friendEmail));
        Intent opens = shadowOf(request.contentIntent).getSavedIntent();
        assertEquals(ActivityNotifications.class.getName(), opens.getComponent().getClassName());
        assertEquals(friendEmail, opens.getStringExtra("FriendEmail"));
        assertFalse(read("notifications/" + uid).exists());

        leaveNotification(uid, friendEmail, "1");
        // A type "1" entry from the same sender uses the same id, so it replaces the request with
        // a notification that opens the chat and carries the entry as a serializable extra.
        Notification message = shadowOf(notifications).getNotification(Tools.createUniqueIdPerUser(friendEmail));
        opens = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(ActivityChat.class.getName(), opens.getComponent().getClassName());
        assertEquals("Bea Friend", opens.getStringExtra("FriendFullName"));
        assertNotNull(opens.getSerializableExtra("notificationContactRequestAndMessage"));
        // Opening the chat from that saved intent must show the friend's name view.
        assertTrue(open(ActivityChat.class, opens).findViewById(R.id.tv_ChatFriendName).isShown());

        // a second sender's notification leaves the first one opening its own sender
        leaveNotification(uid, otherEmail, "1");
        // Reads the earlier Notification object's saved intent, so the second sender's post must
        // not have changed where it leads.
        assertEquals(friendEmail, shadowOf(message.contentIntent).getSavedIntent().getStringExtra("FriendEmail"));

        // a notification of a type with no screen of its own opens the app
        leaveNotification(uid, otherEmail, "5");
        // The lookup uses the second sender's id, because this entry came from them.
        opens = shadowOf(shadowOf(notifications).getNotification(Tools.createUniqueIdPerUser(otherEmail)).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void appServiceStaysSilentForTheOpenChat() {
        signUp("Bea Friend", 1);
        String friendEmail = email();
        String uid = signUp("Ann Buyer", 1);
        // The service is already running before the chat opens, and the entry arrives while the
        // partner's chat is on screen.
        service();

        ActivityChat chat = open(ActivityChat.class, chatWith(friendEmail));
        leaveNotification(uid, friendEmail, "1");
        // No notification is posted for the open partner, yet the entry is still removed from
        // notifications/<uid>.
        assertNull(shadowOf(notifications).getNotification(Tools.createUniqueIdPerUser(friendEmail)));
        assertFalse(read("notifications/" + uid).exists());
        chat.finish();
    }

    private static String placeOrder(String clientEmail) {
        // Signs in as the client and writes a 5000 cash order. The listener does nothing, because
        // callers read the outcome from the database. Returns the id the insert assigned to order
        // and leaves the client signed in.
        signIn(clientEmail);
        ClientOrder order = new ClientOrder();
        order.success = true;
        order.paymentMethod = "CASH";
        order.totalAmount = 5000;
        ClientOrder.AddClientOrder(order, new OrdersRequestsListener() {
            @Override
            public void onDeliveryRequestsReady(HashMap<String, OrderRequest> requests, boolean isFinished) {
            }

            @Override
            public void onInsertionSuccess(String message, boolean success) {
            }

            @Override
            public void onFailure(String message, boolean success) {
            }
        });
        idle();
        return order.id;
    }

    private static Object notified(String orderId) {
        // Returns the order's notified flag as stored, which is Boolean here.
        return read(ClientOrder.KeyTable + "/" + orderId + "/notified").getValue();
    }

    @Test
    public void placedOrdersNotifyAnAdminOnceAndNoOtherUser() {
        signUp("Cal Client", 1);
        String clientEmail = email();
        signUp("Ann Buyer", 1);
        service();
        String waiting = placeOrder(clientEmail);
        // The service runs for an account signed up with 1, so the order waits unannounced with
        // notified set to false.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(Boolean.FALSE, notified(waiting));

        signUp("Ada Admin", 2);
        String adminEmail = email();
        // Starting the service for an account signed up with 2 picks up the waiting order, posts
        // one "Orders" notification and sets notified to true.
        service();
        assertEquals("Orders", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
        assertEquals(Boolean.TRUE, notified(waiting));

        notifications.cancelAll();
        // A new order placed while that service runs is announced at once and marked as notified.
        String placed = placeOrder(clientEmail);
        assertNotNull(shadowOf(notifications).getNotification(0));
        assertEquals(Boolean.TRUE, notified(placed));

        notifications.cancelAll();
        signIn(adminEmail);
        // Restarting the service finds no order still marked false, so nothing is posted a second
        // time.
        service();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void newTokenIsStoredOnTheProfileOfTheDeclaredMessagingService() throws Exception {
        String uid = signUp("Ann Buyer", 1);
        List<?> handlers = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Exactly one service in the app's package must handle the Firebase MESSAGING_EVENT
        // action.
        assertEquals(1, handlers.size());
        // getServiceInfo throws NameNotFoundException when AppService is not declared, and the
        // throws clause turns that into a test failure.
        app.getPackageManager().getServiceInfo(new ComponentName(app, AppService.class), 0);

        // onNewToken is called directly. The token must then appear as a key set to true under the
        // signed-in user's notificationTokens.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onNewToken("token-1");
        idle();

        assertEquals(Boolean.TRUE, read(Profile.KeyTable + "/" + uid + "/notificationTokens/token-1").getValue());
    }

    @Test
    public void chatDateIsTheTimeTodayTheDayThisYearAndTheFullDateBefore() {
        // Stamps are written in Tools.SentDateFormat with the US locale. messageSentDateProper
        // shows HH:mm for today, "d MMM" for another day of this year and dd/MM/yy for earlier
        // years.
        SimpleDateFormat stored = new SimpleDateFormat(Tools.SentDateFormat, Locale.US);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 5);
        assertEquals("09:05", Tools.messageSentDateProper(stored.format(day.getTime())));

        // Moves to day 1 of the year, or to day 2 when today is day 1, so the stamp stays in this
        // year but is never today.
        day.set(Calendar.DAY_OF_YEAR, day.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1);
        assertEquals(new SimpleDateFormat("d MMM", Locale.getDefault()).format(day.getTime()),
                Tools.messageSentDateProper(stored.format(day.getTime())));

        // A stamp from a past year comes back as day/month/two-digit year.
        assertEquals("31/12/20", Tools.messageSentDateProper("2020-12-31 23:59:00"));
        // Text that does not parse is returned unchanged, and null gives an empty string.
        assertEquals("yesterday", Tools.messageSentDateProper("yesterday"));
        assertEquals("", Tools.messageSentDateProper(null));
    }
}
