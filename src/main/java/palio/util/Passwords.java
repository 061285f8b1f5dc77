package palio.util;

import java.security.MessageDigest;

import palio.Instance;

/**
 * Password hashing of the instance: a password is stored as the digest of its bytes made with the
 * instance's message digest, the same hash the User module computes (User.hashPassword).
 */
public final class Passwords {

    private Passwords() {
    }

    /** The stored form of a password, or null for a null password. */
    public static byte[] maskPassword(String password, Instance instance) {
        // getBytes uses the platform's default charset, so the stored form of a non-ASCII password
        // depends on it.
        return password == null ? null : instance.getMessageDigest().digest(password.getBytes());
    }

    /** Whether the password matches the stored form; two nulls match, one null does not. */
    public static boolean testPassword(byte[] stored, String password, Instance instance) {
        if (stored == null || password == null)
            return stored == null && password == null;
        // MessageDigest.isEqual takes no shortcut at the first differing byte.
        return MessageDigest.isEqual(stored, maskPassword(password, instance));
    }
}
