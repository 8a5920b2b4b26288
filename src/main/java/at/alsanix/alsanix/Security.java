/*
 * Decodes a Base64 RSA public key and checks a Base64 SHA1withRSA signature over the UTF-8 bytes
 * of the signed text. Every failure, from blank input to bad Base64 to a mismatch, ends in false
 * rather than an exception.
 */
package at.alsanix.alsanix;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature that comes with a purchase against the app's public key.
 */
public class Security {

    /**
     * True only when signature is a valid Base64 SHA1withRSA signature of signedData under the
     * Base64 X.509 RSA public key. Empty input, a key or signature that doesn't decode, and a
     * mismatch all give false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Blank input is rejected before any decoding, so an empty key or signature never reaches
        // KeyFactory.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, and generatePublic
            // throws a GeneralSecurityException on bytes that aren't an X.509 key. Both land in
            // the catch below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes must match exactly what was signed, so the text is encoded as UTF-8 rather
            // than in the platform default.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            // The cause is only logged at debug level. Callers see just false.
            Log.d("AlsaNix", e.toString());
            return false;
        }
    }
}
