/*
 * Verifies a server's SHA256withRSA signature over UTF-8 text with the Base64 X.509 public key
 * from the configuration.
 */
package com.zallavik.api;

import com.zallavik.LicenseData;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.Base64Codec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class AuthorizationService {
    private final ZallaVikConfiguration config;

    public AuthorizationService(ZallaVikConfiguration config) {
        this.config = config;
    }

    /**
     * Returns false when a well-formed signature does not match, but throws when the key or the
     * signature cannot be decoded or read.
     */
    public boolean checkSignature(String signature, String data) {
        try {
            // The key is read here, not in the constructor: a configuration without one can still save licenses.
            var publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64Codec.decode(config.getPublicKey())));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64Codec.decode(signature));
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw new ZallaVikException("Error verifying server signature.", ex);
        }
    }

    /**
     * The signed text is the license key itself.
     */
    public boolean checkSignature(LicenseData licenseData, LicenseIdentity identity) {
        return checkSignature(licenseData.getLicenseSignature(), identity.getLicenseKey());
    }
}
