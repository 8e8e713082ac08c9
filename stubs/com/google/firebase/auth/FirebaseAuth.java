// Stand-in for Firebase Auth: an in-memory email and password sign-in service. Accounts and the
// signed-in user last for this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        final String password;
        final FirebaseUser user;

        Account(String password, FirebaseUser user) {
            this.password = password;
            this.user = user;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>(); // by lower-case email
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when signed out. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the account and signs it in; fails when the email is taken or malformed or the password is shorter than 6. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = normalize(email, password);
        if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (accounts.containsKey(key)) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "An account with this email address already exists.");
        }
        if (password.length() < 6) {
            return fail("ERROR_WEAK_PASSWORD", "The password must be at least 6 characters long.");
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        Account account = new Account(password, new FirebaseUser(uid.toString(), key));
        accounts.put(key, account);
        return signIn(account);
    }

    /** Signs in an existing account; fails for an unknown email or a wrong password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(normalize(email, password));
        if (account == null) {
            return fail("ERROR_USER_NOT_FOUND", "No account exists for this email address.");
        }
        if (!account.password.equals(password)) {
            return fail("ERROR_WRONG_PASSWORD", "The password is wrong for this email address.");
        }
        return signIn(account);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(Account account) {
        currentUser = account.user;
        FirebaseUser user = account.user;
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    /** Like Firebase, an empty email or password is a programming error, not a failed task. */
    private static String normalize(String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("The email and password must not be empty.");
        }
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static Task<AuthResult> fail(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }
}
