package com.fentevik.soko;

import static com.fentevik.soko.TestSupport.db;
import static com.fentevik.soko.TestSupport.idle;
import static com.fentevik.soko.TestSupport.launch;
import static com.fentevik.soko.TestSupport.signUp;
import static com.fentevik.soko.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.navigation.Navigation;

import com.google.firebase.auth.FirebaseAuth;
import com.solrino.modules.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheShopHomeWithItsCategoriesUserAndBasket() {
        String uid = signUp("Ann Buyer", 1);
        Product drinks = new Product();
        drinks.id = "drinks";
        drinks.label = "Drinks";
        db().child("Products/Categories/drinks").setValue(drinks);
        Product juice = new Product();
        juice.id = "juice";
        juice.label = "Mango juice";
        juice.categoryID = "drinks";
        juice.finalPurpose = true;
        juice.price = 4000;
        db().child("Products/Parents/juice").setValue(juice);
        db().child("Cart").child(uid).child("juice").setValue(juice);
        idle();

        MainActivity activity = launch();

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
