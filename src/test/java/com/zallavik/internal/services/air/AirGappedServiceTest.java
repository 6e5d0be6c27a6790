/*
 * Checks AirGappedService with a fresh P-256 key pair. The service gets the public key as Base64
 * of the raw X and Y coordinates, and the private scalar serves as the initialization code.
 * Activation and deactivation codes are verified as SHA1withECDSA signatures over hardware id then
 * license key, after conversion from the fixed-width form to DER. Confirmation codes are signed
 * here with SHA256withECDSA over device, key and policy.
 */
package com.zallavik.internal.services.air;

import com.zallavik.utils.Base64Codec;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.List;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AirGappedServiceTest {
    private static KeyPair keys;
    private static AirGappedService service;

    @BeforeAll
    static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        var point = ((ECPublicKey) keys.getPublic()).getW();
        // asUnsignedByteArray(32, ...) left-pads each coordinate, so a coordinate with leading
        // zero bytes still fills exactly 32 bytes and the key is 64 bytes.
        service = new AirGappedService(Base64Codec.encodeToString(Arrays.concatenate(
            BigIntegers.asUnsignedByteArray(32, point.getAffineX()), BigIntegers.asUnsignedByteArray(32, point.getAffineY()))));
    }

    private static Signature signature(String algorithm, String data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(keys.getPublic());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return signature;
    }

    @Test
    void activationAndDeactivationCodesAreSignedWithTheInitializationCode() throws Exception {
        String initializationCode = Base64Codec.encodeToString(((ECPrivateKey) keys.getPrivate()).getS().toByteArray());
        var activation = service.generateActivationCode("KEY-1", initializationCode, "device-1");
        assertTrue(signature("SHA1withECDSA", "device-1KEY-1")
            .verify(AirGappedService.p1363ToDer(Base64Codec.decode(activation.getActivationCode()))));
        var deactivation = service.generateDeactivationCode("KEY-1", initializationCode, "device-1");
        assertTrue(signature("SHA1withECDSA", "device-1KEY-1")
            .verify(AirGappedService.p1363ToDer(Base64Codec.decode(deactivation.getDeactivationCode()))));
        assertEquals(List.of("KEY-1", "device-1"), List.of(deactivation.getLicenseKey(), deactivation.getHardwareId()));
    }

    @Test
    void confirmationCodeHoldsOnlyForItsPolicy() throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update("device-1KEY-1policy-1".getBytes(StandardCharsets.UTF_8));
        String code = Base64Codec.encodeToString(AirGappedService.derToP1363(signer.sign()));
        assertTrue(service.verifyConfirmationCode("KEY-1", "device-1", "policy-1", code));
        // The same code fails for policy-2, so the policy is part of the signed text.
        assertFalse(service.verifyConfirmationCode("KEY-1", "device-1", "policy-2", code));
    }
}
