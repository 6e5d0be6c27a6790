/*
 * Turns license data into signed air-gapped activation and deactivation codes, and checks
 * confirmation codes returned for them. Both paths use the secp256r1 curve parameters and the EC
 * key factory resolved once in the constructor. Signing decodes the private scalar from the
 * initialization code, signs hardwareId+licenseKey and converts the DER signature to raw r||s
 * before Base64-encoding it. Verification runs the other way: it rebuilds the public point from
 * the configured key, turns the raw r||s back into DER and checks it over
 * hardwareId+licenseKey+policyId.
 */
package com.zallavik.internal.services.air;

import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.Base64Codec;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirGappedService {
    private static final Logger log = LoggerFactory.getLogger(AirGappedService.class);
    /**
     * Base64 text that is decoded again on every verify call; the decoded bytes hold X in the
     * first 32 bytes and Y in the next 32.
     */
    private final String airGappedPublicKey;
    private final KeyFactory keyFactory;
    private final ECParameterSpec spec;

    public AirGappedService(final String airGappedPublicKey) {
        this.airGappedPublicKey = airGappedPublicKey;

        try {
            keyFactory = KeyFactory.getInstance("EC");

            AlgorithmParameters parameters =
                AlgorithmParameters.getInstance("EC");
            // Private and public key specs are both built against this curve's parameters, so keys
            // are read as secp256r1 scalars and points.
            parameters.init(new ECGenParameterSpec("secp256r1"));
            spec = parameters.getParameterSpec(ECParameterSpec.class);
        } catch (InvalidParameterSpecException | NoSuchAlgorithmException ex) {
            // Either lookup failing becomes an unchecked ZallaVikException, so no instance exists
            // without a key factory and curve parameters.
            throw new ZallaVikException("Security issue - missing bouncy castle ECDSA provider.");
        }
    }

    public AirGappedActivation generateActivationCode(String licenseKey, String initializationCode, String hardwareId) {
        return generateCode(licenseKey, initializationCode, hardwareId);
    }

    public AirGappedDeactivation generateDeactivationCode(String licenseKey, String initializationCode,
                                                          String hardwareId) {
        // Uses the same signing as activation, so for equal inputs the deactivation code equals
        // the activation code; only the wrapper type differs.
        var activation = generateCode(licenseKey, initializationCode, hardwareId);
        return AirGappedDeactivation.builder()
            .deactivationCode(activation.getActivationCode())
            .licenseKey(activation.getLicenseKey())
            .hardwareId(activation.getHardwareId())
            .build();
    }

    private AirGappedActivation generateCode(String licenseKey, String initializationCode, String hardwareId) {
        // The signed message is hardwareId directly followed by licenseKey with no separator; a
        // null argument is concatenated as the text "null".
        var toSign = hardwareId + licenseKey;

        try {
            var base64Signature = generateSignature(initializationCode, toSign);
            return AirGappedActivation.builder()
                .activationCode(base64Signature)
                .hardwareId(hardwareId)
                .licenseKey(licenseKey)
                .build();
        } catch (Exception ex) {
            // Bad Base64, an invalid scalar or a DER parse failure all end up here as one wrapped
            // exception.
            throw new ZallaVikException("Error in creating air gapped signature.", ex);
        }
    }

    public boolean verifyConfirmationCode(String licenseKey, String hardwareId, String policyId, String confirmationCode) {
        // The field order hardwareId, licenseKey, policyId must match the order the signer used,
        // or verification returns false.
        var toVerify = hardwareId + licenseKey + policyId;

        try {
            return verifySignature(confirmationCode, toVerify);
        } catch (GeneralSecurityException | IOException ex) {
            throw new ZallaVikException("Error verifying airGap confirmation code.", ex);
        }

    }

    private String generateSignature(String inputPrivateKey, String toSign) throws GeneralSecurityException, IOException {

        // The initialization code is the private key itself: Base64 of the big-endian scalar.
        var decodedPrivateKey = Base64Codec.decode(inputPrivateKey);

        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or above is not taken as
        // a negative number.
        ECPrivateKeySpec ecSpec = new ECPrivateKeySpec(new BigInteger(1, decodedPrivateKey), spec);

        PrivateKey privateKey = keyFactory.generatePrivate(ecSpec);
        Signature ecdsaSign = Signature.getInstance("SHA1withECDSA");
        ecdsaSign.initSign(privateKey);
        ecdsaSign.update(toSign.getBytes(StandardCharsets.UTF_8));

        // Java emits a DER SEQUENCE of r and s; the code carries the plain concatenation instead.
        byte[] signature = derToP1363(ecdsaSign.sign());

        return Base64Codec.encodeToString(signature);
    }

    private boolean verifySignature(String inputSignature, String toVerify) throws GeneralSecurityException, IOException {

        var decodedPublicKey = Base64Codec.decode(airGappedPublicKey);
        // Bytes 0-31 become X and 32-63 become Y; bytes past 64 are ignored, and fewer than 64
        // cause an ArrayIndexOutOfBoundsException in the loop.
        var x = new byte[32];
        var y = new byte[32];

        for (var i = 0; i < 64; i++) {
            if (i < 32) {
                x[i] = decodedPublicKey[i];
            } else {
                y[i - 32] = decodedPublicKey[i];
            }
        }

        var point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));

        var keySpec = new ECPublicKeySpec(point, spec);

        PublicKey publicKey = keyFactory.generatePublic(keySpec);

        // Data and signature
        byte[] signature = Base64Codec.decode(inputSignature);

        // Confirmation codes arrive as raw r||s, while Signature.verify expects DER.
        signature = p1363ToDer(signature);

        // Verifying
        Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
        // This path hashes with SHA-256, while generateSignature hashes with SHA-1.
        ecdsaSign.initVerify(publicKey);
        ecdsaSign.update(toVerify.getBytes(StandardCharsets.UTF_8));

        // A well-formed but non-matching signature returns false; malformed DER throws a
        // SignatureException, which the caller wraps.
        return ecdsaSign.verify(signature);
    }


    public static byte[] derToP1363(byte[] derSignature) throws IOException {
        ASN1InputStream asn1InputStream = new ASN1InputStream(derSignature);
        ASN1Sequence seq = (ASN1Sequence) asn1InputStream.readObject();
        asn1InputStream.close();

        BigInteger r = ((ASN1Integer) seq.getObjectAt(0)).getValue();
        BigInteger s = ((ASN1Integer) seq.getObjectAt(1)).getValue();

        log.info("R size (bits): " + r.bitLength());
        log.info("S size (bits): " + s.bitLength());

        X9IntegerConverter converter = new X9IntegerConverter();

        // Width comes from the longer of r and s, for example r of 256 bits and s of 250 bits give
        // (256+7)/8 = 32 bytes each and a 64-byte result, while both at 248 bits give 31 bytes
        // each.
        int fieldSize = ((r.bitLength() > s.bitLength() ? r.bitLength() : s.bitLength()) + 7) / 8;
        log.info("Field size (bytes): " + fieldSize);

        // integerToBytes left-pads shorter values with zeros and drops a sign byte, so both halves
        // have exactly fieldSize bytes.
        byte[] rBytes = converter.integerToBytes(r, fieldSize);
        byte[] sBytes = converter.integerToBytes(s, fieldSize);

        log.info("R byte array length: " + rBytes.length);
        log.info("S byte array length: " + sBytes.length);

        return Arrays.concatenate(rBytes, sBytes);
    }

    /**
     * Splits the input at its midpoint, so a 64-byte signature gives 32 bytes each for r and s,
     * and an odd length gives s the extra byte.
     */
    public static byte[] p1363ToDer(byte[] p1363Signature) throws IOException {
        // Split the P1363 signature into R and S components
        int halfLength = p1363Signature.length / 2;
        byte[] rBytes = Arrays.copyOfRange(p1363Signature, 0, halfLength);
        byte[] sBytes = Arrays.copyOfRange(p1363Signature, halfLength, p1363Signature.length);

        // Convert R and S to BigIntegers
        BigInteger r = new BigInteger(1, rBytes);
        BigInteger s = new BigInteger(1, sBytes);

        // Create a DER SEQUENCE of R and S
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // ASN1Integer encodes minimally, so leading zero bytes from the fixed-width halves are not
        // carried into the DER.
        vector.add(new ASN1Integer(r));
        vector.add(new ASN1Integer(s));
        DERSequence seq = new DERSequence(vector);

        // Get the DER-encoded signature
        return seq.getEncoded();
    }


}
