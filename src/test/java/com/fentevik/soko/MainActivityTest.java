package com.fentevik.soko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solrino.modules.Product;
import com.solrino.modules.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void idle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The texts of the visible views under root. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return texts;
        if (root instanceof TextView) texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return texts;
    }

    @Test
    public void startsOnTheShopHomeWithItsCategoriesUserAndBasket() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann" + System.nanoTime() + "@example.com", "secret1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        Profile ann = new Profile();
        ann.id = uid;
        ann.username = "Ann Buyer";
        db.child("profiles").child(uid).setValue(ann);
        Product drinks = new Product();
        drinks.id = "drinks";
        drinks.label = "Drinks";
        db.child("Products/Categories/drinks").setValue(drinks);
        Product juice = new Product();
        juice.id = "juice";
        juice.label = "Mango juice";
        juice.categoryID = "drinks";
        juice.finalPurpose = true;
        juice.price = 4000;
        db.child("Products/Parents/juice").setValue(juice);
        db.child("Cart").child(uid).child("juice").setValue(juice);
        idle();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertEquals(R.id.navigation_glossary,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        List<String> onScreen = texts(activity.getWindow().getDecorView());
        assertTrue(onScreen.toString(), onScreen.contains("Ann Buyer"));
        assertTrue(onScreen.toString(), onScreen.contains("Drinks"));
        assertTrue(onScreen.toString(), onScreen.contains("Mango juice"));
        assertTrue(onScreen.toString(), onScreen.contains("1"));
        FirebaseAuth.getInstance().signOut();
    }
}
