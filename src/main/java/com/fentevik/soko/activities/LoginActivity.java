/*
 * Checks the email, password and, for a new account, name fields, then asks FirebaseAuth to sign
 * in or create the user. Both buttons are disabled while a request runs. Success shows a toast and
 * finishes; failure re-enables the buttons and shows the error. A new account also gets a Profile
 * record holding the typed name.
 */
package com.fentevik.soko.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.solrino.modules.Profile;
import com.fentevik.soko.R;

/**
 * Signs a user in with email and password, or creates the account and its profile, then finishes.
 * The screens that start it read FirebaseAuth.getCurrentUser() again when they resume.
 */
public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private EditText emailField;
    private EditText passwordField;
    private EditText nameField;
    private Button signInButton;
    private Button createAccountButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAuth = FirebaseAuth.getInstance();
        emailField = (EditText) findViewById(R.id.et_LoginEmail);
        passwordField = (EditText) findViewById(R.id.et_LoginPassword);
        nameField = (EditText) findViewById(R.id.et_LoginName);
        signInButton = (Button) findViewById(R.id.btn_SignIn);
        createAccountButton = (Button) findViewById(R.id.btn_CreateAccount);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });
    }

    private void signIn() {
        final String email = emailField.getText().toString().trim();
        // The password is not trimmed, so spaces count as content and are sent as typed.
        final String password = passwordField.getText().toString();
        // | rather than ||, so every empty field gets its error.
        if (!isFilled(emailField, email) | !isFilled(passwordField, password)) {
            return;
        }

        // Both buttons stay off until the task completes, so a second tap cannot start another
        // request.
        setButtonsEnabled(false);
        // Passing the activity ties the listener to it, so the callback is dropped once the
        // activity stops.
        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(LoginActivity.this, R.string.login_signed_in, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The buttons come back only on failure; on success the activity finishes
                    // instead.
                    setButtonsEnabled(true);
                    showFailure(task);
                }
            }
        });
    }

    private void createAccount() {
        final String email = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        final String name = nameField.getText().toString().trim();
        // | rather than ||, so every empty field gets its error.
        if (!isFilled(emailField, email) | !isFilled(passwordField, password) | !isFilled(nameField, name)) {
            return;
        }

        setButtonsEnabled(false);
        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // After a successful create the new user is the current user, so its uid and
                    // email fill the profile.
                    FirebaseUser user = mAuth.getCurrentUser();

                    // AddProfile writes profiles/<id> and sets level 1 and lastLoginTime itself.
                    Profile profile = new Profile();
                    profile.setId(user.getUid());
                    profile.setEmail(user.getEmail());
                    profile.setUsername(name);
                    // lastSeenTimeMillis starts at the moment the account is created.
                    profile.lastSeenTimeMillis = System.currentTimeMillis();
                    // The profile write is not awaited; the toast and finish follow at once.
                    Profile.AddProfile(profile);

                    Toast.makeText(LoginActivity.this, R.string.login_account_created, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    setButtonsEnabled(true);
                    showFailure(task);
                }
            }
        });
    }

    /**
     * Marks an empty field with an error and returns false.
     */
    private boolean isFilled(EditText field, String value) {
        // The caller trims the email and name first, so a field holding only spaces is rejected
        // too.
        if (TextUtils.isEmpty(value)) {
            field.setError(getString(R.string.login_field_required));
            return false;
        }
        return true;
    }

    private void showFailure(Task<AuthResult> task) {
        // Uses the task's exception message when there is one, otherwise the generic login_failed
        // text.
        String message = task.getException() != null ? task.getException().getMessage() : getString(R.string.login_failed);
        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
    }

    private void setButtonsEnabled(boolean enabled) {
        signInButton.setEnabled(enabled);
        createAccountButton.setEnabled(enabled);
    }
}
