/*
 * Loads the RSA private key from a bundled raw resource and produces SHA256withRSA signatures with
 * it. getEllanexPrivateKey reads and parses the key again on each call, and Sign takes a key plus
 * the bytes to sign, so a caller can load the key once and reuse it.
 */
package com.ellanex.sae.dockme.utils;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs data with the app's RSA private key, which ships as the raw resource ellanex_private_key
 * (PKCS#8, DER).
 */
public final class Cryptography {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private Cryptography() {
    }

    public static PrivateKey getEllanexPrivateKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        try (InputStream in = DockMe.getContext().getResources().openRawResource(R.raw.ellanex_private_key)) {
            // readAllBytes reads to the end of the stream, and try-with-resources closes the
            // resource stream even when key parsing throws.
            byte[] key = in.readAllBytes();
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(key));
        }
    }

    public static byte[] Sign(byte[] data, PrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // A new Signature object per call keeps signing free of state shared between callers.
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }
}
