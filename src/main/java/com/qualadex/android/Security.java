package com.qualadex.android;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature Google Play puts on a purchase: the purchase JSON signed with the app's
 * private key, verified against its base64 X.509 public key.
 */
public class Security
{
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @return true when {@code signature} is a valid signature of {@code signedData}; false when either is
     * empty or the signature does not match.
     * @throws IOException when the public key cannot be read.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException
    {
        // An empty key returns false here, before the key is parsed, rather than throwing
        // IOException.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
        {
            Debug.v("Purchase verification failed: missing data");
            return false;
        }

        PublicKey publicKey;
        try
        {
            // Base64.decode throws IllegalArgumentException on malformed base64, so it is caught
            // together with the key errors.
            publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        }
        catch (GeneralSecurityException | IllegalArgumentException exception)
        {
            // A bad key is thrown rather than returned as false, so callers can tell it apart from
            // a signature that does not match.
            throw new IOException("Invalid public key: " + exception, exception);
        }

        try
        {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The bytes must be exactly the ones that were signed: the purchase JSON encoded as
            // UTF-8, unchanged.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException exception)
        {
            // A signature that is not valid base64 counts as a mismatch, not as an error.
            Debug.v("Signature verification failed: %s", exception);
            return false;
        }
    }
}
