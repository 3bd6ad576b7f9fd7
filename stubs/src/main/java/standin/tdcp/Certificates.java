package standin.tdcp;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Certificates for the stand-ins: self-signed client certificates for the panel tools, and the
 * household CAs of the companion back end with the certificates they sign.
 */
public final class Certificates {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Certificates() {
    }

    /**
     * A new certificate for the name, valid from now for the days, and its key: both PEM.
     */
    static String[] selfSigned(String name, int days) {
        try {
            KeyPair keys = rsa();
            X509Certificate certificate = sign(name, keys.getPublic(), null, keys.getPrivate(), days, false);
            return new String[]{pem("CERTIFICATE", certificate.getEncoded()), pem("PRIVATE KEY", keys.getPrivate().getEncoded())};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new 2048-bit RSA key pair.
     */
    public static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A certificate for the key with the subject CN=name, valid from now for the days, signed with
     * the issuer's key (self-signed when issuer is null); a CA's when ca.
     */
    public static X509Certificate sign(String name, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
                                       int days, boolean ca) {
        try {
            long now = System.currentTimeMillis();
            X500Name subject = new X500Name("CN=" + name);
            X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
            return new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(issuerName, new BigInteger(64, RANDOM), new Date(now - 60000),
                            new Date(now + TimeUnit.DAYS.toMillis(days)), subject, key)
                            .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca))
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
