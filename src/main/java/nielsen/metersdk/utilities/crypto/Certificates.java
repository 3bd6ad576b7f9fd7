/*
 * Builds and checks X.509 material with the SpongyCastle library: signed PKCS#10 certificate
 * requests and v3 certificates from RSA keys, PEM conversion, chain validation, public key
 * matching and signature checks. Many string-based entry points first start parsing PEM keys or
 * certificates as futures from AsymmetricCrypto or certificateFromPemStringAsync, wait on them
 * through ThreadUtils.allOf, and then pass the parsed objects to the object-based overloads that
 * do the work. Most asynchronous variants chain that work with ThreadUtils.then, and the rest
 * submit it to CryptoUtils' executor. The one piece of shared state is a lazily created X.509
 * CertificateFactory that decodes every PEM certificate. Chain validation expects the root first
 * and each later certificate to be issued by the one before it.
 */
package nielsen.metersdk.utilities.crypto;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import nielsen.metersdk.utilities.threading.ICallable;
import nielsen.metersdk.utilities.threading.ThreadUtils;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509ExtensionUtils;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultAlgorithmNameFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

/**
 * Holds only static members; the certificate factory below is shared across all calls and threads.
 */
@SuppressWarnings("WeakerAccess")
public final class Certificates {

    /**
     * Log tag, used only when chain validation fails and reports false.
     */
    private static final String TAG = "Certificates";

    /**
     * Volatile, so the double-checked initialization below hands other threads a fully constructed
     * factory; it stays null until the first PEM certificate is decoded.
     */
    private static volatile CertificateFactory certFactory;

    /**
     * Double-checked locking: after the first call, the unsynchronized read returns at once, and
     * the second null check inside the lock stops two threads that both saw null from each
     * building a factory.
     */
    private static CertificateFactory certificateFactoryInstance() {
        if (certFactory == null) {
            synchronized (Certificates.class) {
                if (certFactory == null) {
                    try {
                        certFactory = CertificateFactory.getInstance("X.509");
                    }
                    catch (final CertificateException e) {
                        // A CertificateException here means the platform offers no X.509 factory;
                        // it is rethrown unchecked so callers do not have to handle it as a
                        // checked error.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return certFactory;
    }

    /**
     * Starts parsing both PEM keys concurrently and builds the CSR inside the callable handed to
     * ThreadUtils.then. A bad key does not throw from this method itself, because the key futures
     * are read only inside that callable.
     */
    public static Future<String> generateCsrAsync(@NonNull final String privateKeyPem,
                                                  @NonNull final String publicKeyPem,
                                                  @NonNull final DistinguishedNameHolder subject) {
        final Future<PrivateKey> fPrivKey = AsymmetricCrypto.privateRsaKeyFromPemStringAsync(privateKeyPem);
        final Future<PublicKey> fPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(publicKeyPem);

        return ThreadUtils.then(ThreadUtils.allOf(fPrivKey, fPubKey),
                            new Callable<String>() {
                                @Override
                                public String call() throws ExecutionException, InterruptedException {
                                    // get wraps a key parse failure in ExecutionException, and
                                    // call declares it rather than converting it to an argument
                                    // error as the blocking overload does.
                                    return generateCsr(fPrivKey.get(), fPubKey.get(), subject);
                                }
                            });
    }

    /**
     * Blocking form of generateCsrAsync. It waits for both key parses and turns an
     * ExecutionException from either into an IllegalArgumentException carrying the underlying
     * cause, so callers see a malformed PEM as an argument error. InterruptedException from the
     * wait is passed on, and errors raised while building or signing the request come straight
     * from the private overload.
     */
    public static String generateCsr(@NonNull final String privateKeyPem,
                                     @NonNull final String publicKeyPem,
                                     @NonNull final DistinguishedNameHolder subject) throws InterruptedException {

        final Future<PrivateKey> fPrivKey = AsymmetricCrypto.privateRsaKeyFromPemStringAsync(privateKeyPem);
        final Future<PublicKey> fPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(publicKeyPem);

        try {
            // Waits for both parses together before either result is read.
            ThreadUtils.allOf(fPrivKey, fPubKey).get();
            return generateCsr(fPrivKey.get(), fPubKey.get(), subject);
        }
        catch (final ExecutionException e) {
            throw new IllegalArgumentException("Wrong format of the private or the public key", e.getCause());
        }
    }

    /**
     * Builds the request in a fixed order: the subject name and public key go into the builder, a
     * SHA-256 with RSA signer is made from the private key, the extension request attribute is
     * added, and only then is the request signed and wrapped as PEM. The attribute has to be added
     * before build, because build produces the signed request from what the builder holds at that
     * moment.
     */
    private static String generateCsr(@NonNull final PrivateKey privateKey,
                                     @NonNull final PublicKey publicKey,
                                     @NonNull final DistinguishedNameHolder subject) {

        final X500Name subjectDn = subject.toX500Name();

        try {
            final PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subjectDn, publicKey);

            // Looks up the JCA algorithm name for the sha256WithRSAEncryption object identifier
            // instead of spelling it out, as generateCertificate does.
            final String sigAlgName = new DefaultAlgorithmNameFinder().getAlgorithmName(PKCSObjectIdentifiers.sha256WithRSAEncryption);

            // An OperatorCreationException from this builder, caught below as an argument error,
            // means the private key cannot be used for this signature algorithm.
            final ContentSigner signer = new JcaContentSignerBuilder(sigAlgName).build(privateKey);

            // Generate extensions
            final ExtensionsGenerator extGen = new ExtensionsGenerator();

            // BasicConstraints(false) asks for a non-CA certificate, and the extension is marked
            // non-critical.
            extGen.addExtension(Extension.basicConstraints, false,
                                new BasicConstraints(false));

            // A null or empty alt name means no subjectAlternativeName is requested; a non-empty
            // value is encoded as exactly one DNS name entry.
            final String altName = subject.getAltName();
            if (altName != null && !altName.isEmpty()){
                final GeneralName generalName = new GeneralName(GeneralName.dNSName, altName);
                final DERSequence derSequence = new DERSequence(generalName);
                final GeneralNames subjectAltName = GeneralNames.getInstance(derSequence);
                extGen.addExtension(Extension.subjectAlternativeName, false, subjectAltName);
            }

            // extGen.generate gathers the collected extensions into one Extensions value, carried
            // under the PKCS#9 extensionRequest attribute so an issuer can read the requested
            // extensions.
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                                        extGen.generate());

            final PKCS10CertificationRequest csr = builder.build(signer);

            // Re-encodes the signed request as DER and wraps it in a PEM block labelled
            // CERTIFICATE REQUEST. An IOException from this encoding is treated as unexpected and
            // rethrown unchecked.
            return CryptoUtils.pemToString(new PemObject("CERTIFICATE REQUEST", csr.toASN1Structure().getEncoded("DER")));
        }
        catch (final OperatorCreationException e) {
            throw new IllegalArgumentException("Cannot sign CSR with the private key", e);
        }
        catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The issuer public key PEM comes before the issuer private key PEM here, while the blocking
     * string overload takes the private key first. All three keys are parsed concurrently, and the
     * certificate is built and PEM-encoded inside the callable passed to ThreadUtils.then.
     */
    public static Future<String> generateCertificatePemAsync(@NonNull final String issuerPublicKeyPem,
                                                       @NonNull final String issuerPrivateKeyPem,
                                                       @NonNull final DistinguishedNameHolder issuer,
                                                       @NonNull final String subjectPublicKeyPem,
                                                       @NonNull final DistinguishedNameHolder subject,
                                                       final boolean isSubjectCA,
                                                       final int maxPathLength,
                                                       @NonNull final Date notBefore,
                                                       @NonNull final Date notAfter) {

        final Future<PublicKey> fIssuerPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(issuerPublicKeyPem);
        final Future<PrivateKey> fIssuerPrivKey = AsymmetricCrypto.privateRsaKeyFromPemStringAsync(issuerPrivateKeyPem);
        final Future<PublicKey> fSubjectPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(subjectPublicKeyPem);

        return ThreadUtils.then(ThreadUtils.allOf(fIssuerPubKey, fIssuerPrivKey, fSubjectPubKey),
                new Callable<String>() {
                    @Override
                    public String call() throws ExecutionException, InterruptedException {
                        return generateCertificatePem(
                                                fIssuerPrivKey.get(),
                                                fIssuerPubKey.get(),
                                                issuer,
                                                fSubjectPubKey.get(),
                                                subject,
                                                isSubjectCA,
                                                maxPathLength,
                                                notBefore,
                                                notAfter);
                    }
                });
    }

    /**
     * Blocking counterpart of generateCertificatePemAsync, with the issuer private key PEM as the
     * first argument. It waits for all three key parses and reports an ExecutionException from any
     * of them as an IllegalArgumentException with the original cause. Failures while building or
     * signing the certificate pass through unchanged from the key-based overload.
     */
    public static String generateCertificatePem(@NonNull final String issuerPrivateKeyPem,
                                                @NonNull final String issuerPublicKeyPem,
                                                @NonNull final DistinguishedNameHolder issuer,
                                                @NonNull final String subjectPublicKeyPem,
                                                @NonNull final DistinguishedNameHolder subject,
                                                final boolean isSubjectCA,
                                                final int maxPathLength,
                                                @NonNull final Date notBefore,
                                                @NonNull final Date notAfter) throws InterruptedException {
        final Future<PublicKey> fIssuerPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(issuerPublicKeyPem);
        final Future<PrivateKey> fIssuerPrivKey = AsymmetricCrypto.privateRsaKeyFromPemStringAsync(issuerPrivateKeyPem);
        final Future<PublicKey> fSubjectPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(subjectPublicKeyPem);

        try {
            ThreadUtils.allOf(fIssuerPubKey, fIssuerPrivKey, fSubjectPubKey).get();

            return generateCertificatePem(
                    fIssuerPrivKey.get(),
                    fIssuerPubKey.get(),
                    issuer,
                    fSubjectPubKey.get(),
                    subject,
                    isSubjectCA,
                    maxPathLength,
                    notBefore,
                    notAfter);
        }
        catch (final ExecutionException e) {
            throw new IllegalArgumentException("Wrong format of the private or the public key", e.getCause());
        }
    }

    /**
     * Assembles an X.509 v3 certificate for subjectPublicKey under the issuer's name and signs it
     * with issuerPrivateKey using SHA-256 with RSA. The issuer public key is used only to derive
     * the authority key identifier. Signing errors become IllegalArgumentException, and conversion
     * or extension encoding errors become RuntimeException.
     */
    public static Certificate generateCertificate(@NonNull final PrivateKey issuerPrivateKey,
                                                  @NonNull final PublicKey issuerPublicKey,
                                                  @NonNull final DistinguishedNameHolder issuer,
                                                  @NonNull final PublicKey subjectPublicKey,
                                                  @NonNull final DistinguishedNameHolder subject,
                                                  final boolean isSubjectCA,
                                                  final int pathLength,
                                                  @NonNull final Date notBefore,
                                                  @NonNull final Date notAfter) {
        try {
            // The serial is a random non-negative number of up to 64 bits, uniform over 0 to 2^64
            // - 1, drawn from CryptoUtils' random generator. Duplicate serials are not checked
            // for.
            final BigInteger serial = new BigInteger(64, CryptoUtils.getRandomGenerator());

            final X500Name subjectDn = subject.toX500Name();
            final X500Name issuerDn = issuer.toX500Name();

            // getEncoded on a public key gives its DER SubjectPublicKeyInfo. That encoding is
            // parsed back into the SpongyCastle form needed by the builder and by the key
            // identifier helpers.
            final SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(
                    ASN1Sequence.getInstance(subjectPublicKey.getEncoded()));
            final SubjectPublicKeyInfo issPubKeyInfo = SubjectPublicKeyInfo.getInstance(
                    ASN1Sequence.getInstance(issuerPublicKey.getEncoded()));

            final X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                    issuerDn,
                    serial,
                    notBefore,
                    notAfter,
                    subjectDn,
                    subPubKeyInfo);

            // Subject and issuer each add their alt name only when it is non-null and non-empty,
            // as a single DNS name. The subject's goes into subjectAlternativeName and the
            // issuer's into issuerAlternativeName, and both are non-critical.
            if (subject.getAltName() != null && !subject.getAltName().isEmpty()){
                final GeneralName generalName = new GeneralName(GeneralName.dNSName, subject.getAltName());
                final DERSequence derSequence = new DERSequence(generalName);
                final GeneralNames subjectAltName = GeneralNames.getInstance(derSequence);
                builder.addExtension(Extension.subjectAlternativeName, false, subjectAltName);
            }

            if (issuer.getAltName() != null && !issuer.getAltName().isEmpty()){
                final GeneralName generalName = new GeneralName(GeneralName.dNSName, issuer.getAltName());
                final DERSequence derSequence = new DERSequence(generalName);
                final GeneralNames subjectAltName = GeneralNames.getInstance(derSequence);
                builder.addExtension(Extension.issuerAlternativeName, false, subjectAltName);
            }

            // keyUsage is a bit mask of KeyUsage flags. With digitalSignature = 128, keyCertSign =
            // 4 and encipherOnly = 1, a CA certificate gets 133 and any other gets 129. Only the
            // keyCertSign bit separates them, and that is the bit isCaCertificate reads back.
            final int keyUsage;
            if (isSubjectCA) {
                keyUsage = KeyUsage.keyCertSign | KeyUsage.digitalSignature | KeyUsage.encipherOnly;
                // basicConstraints is only written for a CA when pathLength is 0 or above. With
                // pathLength below 0, the certificate has no basic constraints, so
                // isCaCertificate reports false for it.
                if (pathLength >= 0) {
                    builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(pathLength));
                }
            }
            else {
                // A non-CA certificate gets no basicConstraints extension at all, so
                // getBasicConstraints returns -1 for it.
                keyUsage = KeyUsage.digitalSignature | KeyUsage.encipherOnly;
            }

            // keyUsage is written as critical and the two key identifiers as non-critical. The
            // subject key identifier is derived from the subject key and the authority key
            // identifier from the issuer key, so a child issued with this certificate's key
            // carries an authority identifier that matches this certificate's subject identifier.
            final X509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage))
                   .addExtension(Extension.subjectKeyIdentifier, false,
                                 extUtils.createSubjectKeyIdentifier(subPubKeyInfo))
                   .addExtension(Extension.authorityKeyIdentifier, false,
                                 extUtils.createAuthorityKeyIdentifier(issPubKeyInfo));

            final ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(issuerPrivateKey);
            final X509CertificateHolder certHolder = builder.build(signer);

            // Converts the signed holder to a JCA Certificate through a BouncyCastleProvider
            // instance that is passed in directly rather than looked up by name.
            return new JcaX509CertificateConverter()
                                        .setProvider(new BouncyCastleProvider())
                                        .getCertificate(certHolder);

        }
        catch (final OperatorCreationException e) {
            throw new IllegalArgumentException("Cannot sign the certificate with the private key", e);
        }
        catch (final CertificateException e) {
            throw new RuntimeException("Cannot generate a certificate", e);
        }
        catch (CertIOException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates the certificate with generateCertificate and PEM-encodes it with
     * certificateToPemString; if encoding a certificate that was just built fails, the error is
     * rethrown unchecked.
     */
    public static String generateCertificatePem(@NonNull final PrivateKey issuerPrivateKey,
                                                @NonNull final PublicKey issuerPublicKey,
                                                @NonNull final DistinguishedNameHolder issuer,
                                                @NonNull final PublicKey subjectPublicKey,
                                                @NonNull final DistinguishedNameHolder subject,
                                                final boolean isSubjectCA,
                                                final int pathLength,
                                                @NonNull final Date notBefore,
                                                @NonNull final Date notAfter) {
        try {
            return certificateToPemString(generateCertificate(
                                                        issuerPrivateKey,
                                                        issuerPublicKey,
                                                        issuer,
                                                        subjectPublicKey,
                                                        subject,
                                                        isSubjectCA,
                                                        pathLength,
                                                        notBefore,
                                                        notAfter));
        }
        catch (final CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs generateCertificate on CryptoUtils' executor, so any exception it throws reaches the
     * caller as an ExecutionException from the returned future's get.
     */
    public static Future<Certificate> generateCertificateAsync(@NonNull final PrivateKey issuerPrivateKey,
                                                  @NonNull final PublicKey issuerPublicKey,
                                                  @NonNull final DistinguishedNameHolder issuer,
                                                  @NonNull final PublicKey subjectPublicKey,
                                                  @NonNull final DistinguishedNameHolder subject,
                                                  final boolean isSubjectCA,
                                                  final int pathLength,
                                                  @NonNull final Date notBefore,
                                                  @NonNull final Date notAfter) {

        return CryptoUtils.getAsyncExecService().submit(new Callable<Certificate>() {
            @Override
            public Certificate call() {
                return generateCertificate(issuerPrivateKey,
                                           issuerPublicKey,
                                           issuer,
                                           subjectPublicKey,
                                           subject,
                                           isSubjectCA,
                                           pathLength,
                                           notBefore,
                                           notAfter);
            }
        });
    }

    /**
     * Checks a chain, ordered root first and leaf last, against the instant in dt. Every
     * certificate must be version 3 and valid at dt, and the first must be self-signed. Each later
     * certificate must name its predecessor's subject as issuer and be signed by the predecessor's
     * key, and that predecessor must be a CA within its path length limit. Only
     * CertificateException is turned into false with a log line; an empty chain or a name
     * extraction failure throws IllegalArgumentException instead.
     */
    public static boolean validateCertificateChain(@NonNull final Iterable<X509Certificate> chain,
                                                   @NonNull final Calendar dt) {

        final Iterator<X509Certificate> iter = chain.iterator();
        // An empty chain is treated as a caller error and throws instead of returning false.
        if (!iter.hasNext()) {
            throw new IllegalArgumentException("Certificate chain is empty!");
        }

        try {
            X509Certificate cert = iter.next();
            validateCertificate(cert, dt);
            // A one-certificate chain passes when that certificate is a valid, self-signed v3
            // certificate; the loop below then never runs.
            if (!isSelfSignedCertificate(cert)) {
                throw new CertificateException("Root certificate is not self-signed!");
            }

            Date expirationTime = cert.getNotAfter();

            // Initialize path length restriction
            int remainingPath = Integer.MAX_VALUE;
            // Records the certificate whose path length set the current limit, and is read only
            // for the error message. It is set whenever a certificate lowers the limit, which in
            // practice is the only way remainingPath can reach 0.
            X509Certificate caCert = null;
            while (iter.hasNext()) {
                // Each extra certificate after the root checks and then uses up one step of the
                // tightest path length seen so far. Example: a root with path length 1 sets
                // remainingPath to 1 on the first link, the second link uses that step, so a
                // fourth certificate finds 0 and is rejected with the root's issuer names in the
                // message.
                if (remainingPath-- == 0) {
                    throw new CertificateException(
                            String.format(
                                    "Violation of certificate chain path length restriction imposed by %1$s (%2$s)",
                                    DistinguishedNameHolder.getCommonName(getCertificateIssuerDn(caCert)),
                                    DistinguishedNameHolder.getOrganization(getCertificateIssuerDn(caCert))));
                }

                // pc is the child being checked and cert is its issuer; the child's version and
                // validity time are checked before the link itself.
                final X509Certificate pc = iter.next();
                validateCertificate(pc, dt);
                if (!getCertificateSubjectDn(cert).equals(getCertificateIssuerDn(pc))) {
                    throw new CertificateException("Certificates are not chained!");
                }

                // Only certificates that issue another certificate in the chain must be CAs; the
                // last certificate, the leaf, is never passed to isCaCertificate.
                if (!isCaCertificate(cert)) {
                    throw new CertificateException("Parent certificate is not a CA certificate!");
                }

                // The limit is taken from the parent after the decrement at the top of the loop,
                // so a parent with path length 0 still allows its own child but stops the next
                // link. Example: for a root with 0, the first pass decrements MAX_VALUE, accepts
                // the second certificate and sets remainingPath to 0, and a third certificate then
                // finds 0 and is rejected.
                final Integer certPathLen = getCertificateMaxPathLength(cert);
                if (certPathLen != null && certPathLen < remainingPath) {
                    remainingPath = certPathLen;
                    caCert = cert;
                }

                // verify can throw several checked and unchecked types, for a bad key, a missing
                // algorithm or a bad signature. All of them are folded into CertificateException,
                // so the chain reports false.
                try {
                    pc.verify(cert.getPublicKey());
                }
                catch (Exception e) {
                    throw new CertificateException("Certificate signature validation failed!", e);
                }

                if (expirationTime.after(pc.getNotAfter())) {
                    expirationTime = pc.getNotAfter();
                }

                // The child becomes the parent for the next pass, so each link is checked against
                // the certificate directly before it.
                cert = pc;
            }

            return true;
        }
        catch (final CertificateException e) {
            Log.e(TAG, "Validation of the certificate chain failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Parses every PEM first and then validates. A PEM that cannot be decoded throws
     * CertificateException from here instead of yielding false, because parsing happens outside
     * validateCertificateChain's catch.
     */
    public static boolean validatePemCertificateChain(@NonNull final Iterable<String> pemChain,
                                                      @NonNull final Calendar dt)
            throws CertificateException {
        final ArrayList<X509Certificate> chain = new ArrayList<>();
        for (final String pem : pemChain) {
            chain.add(certificateFromPemString(pem));
        }
        return validateCertificateChain(chain, dt);
    }

    /**
     * Starts one parse per PEM concurrently. The chain is rebuilt from fCerts in list order, so
     * the root-first order is kept even when the parses finish out of order.
     */
    public static Future<Boolean> validatePemCertificateChainAsync(@NonNull final Iterable<String> pemChain,
                                                                   @NonNull final Calendar dt) {
        final ArrayList<Future<X509Certificate>> fCerts = new ArrayList<>();
        for (final String pem : pemChain) {
            fCerts.add(certificateFromPemStringAsync(pem));
        }

        // Java cannot create a generic Future<X509Certificate> array, so a raw Future array goes
        // to allOf, and the typed results are read back from fCerts.
        return ThreadUtils.then(
                ThreadUtils.allOf(fCerts.toArray(new Future[0])),
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws ExecutionException, InterruptedException {
                        final ArrayList<X509Certificate> chain = new ArrayList<>();
                        for (final Future<X509Certificate> fCert : fCerts) {
                            chain.add(fCert.get());
                        }

                        return validateCertificateChain(chain, dt);
                    }
                });
    }

    /**
     * Treats a certificate as a CA when basicConstraints marks it as one, since
     * getBasicConstraints returns -1 otherwise. If the certificate also has a keyUsage extension,
     * the keyCertSign bit at index 5 must be set. A CA certificate with no keyUsage extension at
     * all is accepted.
     */
    public static boolean isCaCertificate(@NonNull final X509Certificate certificate) {
        if (certificate.getBasicConstraints() < 0) {
            return false;
        }

        final boolean[] usage = certificate.getKeyUsage();
        return usage == null || usage[5];
    }

    public static Integer getCertificateMaxPathLength(@NonNull final X509Certificate certificate) {
        // Maps -1 (not a CA) to null. An unlimited CA reports Integer.MAX_VALUE, which
        // never tightens the limit in the chain loop.
        final int value = certificate.getBasicConstraints();
        return value >= 0 ? value : null;
    }

    /**
     * Self-signed here means the issuer name equals the subject name and the signature verifies
     * with the certificate's own public key. The name check runs first, and any exception from
     * verify, checked or unchecked, gives false rather than propagating.
     */
    public static boolean isSelfSignedCertificate(@NonNull final X509Certificate certificate) {
        if (!getCertificateSubjectDn(certificate).equals(getCertificateIssuerDn(certificate))) {
            return false;
        }

        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Throws CertificateException, which validateCertificateChain catches, when the certificate is
     * not version 3 or dt falls outside its validity period. Both ends are inclusive: a time equal
     * to notBefore or notAfter passes, because only strictly before or strictly after fails.
     */
    private static void validateCertificate(@NonNull final X509Certificate certificate,
                                            @NonNull final Calendar dt) throws CertificateException {
        if (certificate.getVersion() != 3) {
            throw new CertificateException("Wrong certificate version: " + certificate.getVersion());
        }

        // Cloning leaves the caller's Calendar untouched, since the same dt is used for every
        // certificate in the chain.
        final Calendar c = (Calendar)dt.clone();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));

        final Date time = c.getTime();

        Date notBefore = certificate.getNotBefore();
        if (time.before(notBefore)) {
            // A new SimpleDateFormat is built for each failure because SimpleDateFormat is not
            // thread-safe, and validation may run on executor threads.
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            throw new CertificateException(
                    String.format("Certificate is not yet valid: time = %1$s, validity time = %2$s",
                                  df.format(time), df.format(notBefore)));
        }

        Date notAfter = certificate.getNotAfter();
        if (time.after(notAfter)) {
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            throw new CertificateException(
                    String.format("Certificate has expired: time = %1$s, expiration time = %2$s",
                            df.format(time), df.format(notAfter)));
        }
    }

    /**
     * Wraps the certificate's DER encoding in a PEM block labelled CERTIFICATE, the form
     * certificateFromPemString reads back.
     */
    public static String certificateToPemString(@NonNull final Certificate certificate)
            throws CertificateEncodingException {
        return CryptoUtils.pemToString(new PemObject("CERTIFICATE", certificate.getEncoded()));
    }

    /**
     * Reads only the first PEM block in the string and ignores any text after it; a string with no
     * PEM block throws CertificateException. The block's label is not checked, and its bytes go to
     * the shared X.509 factory, which throws CertificateException for content that is not a
     * certificate. The reader is closed by try-with-resources, and an IOException while reading is
     * rethrown unchecked.
     */
    public static X509Certificate certificateFromPemString(@NonNull final String pemCert)
            throws CertificateException {

        final StringReader sr = new StringReader(pemCert);
        try (final PemReader pemReader = new PemReader(sr)) {
            final PemObject pObj = pemReader.readPemObject();
            if (pObj == null) {
                throw new CertificateException("Wrong certificate format");
            }

            final Certificate cert = Certificates.certificateFactoryInstance()
                    .generateCertificate(new ByteArrayInputStream(pObj.getContent()));
            // Guards the cast below, so a non-X.509 result becomes a CertificateException instead
            // of a ClassCastException.
            if (!(cert instanceof X509Certificate)) {
                throw new CertificateException();
            }

            return (X509Certificate) cert;
        }
        catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses on CryptoUtils' executor; a CertificateException reaches the caller as an
     * ExecutionException from the future's get.
     */
    public static Future<X509Certificate> certificateFromPemStringAsync(@NonNull final String pemCert) {
        return CryptoUtils.getAsyncExecService().submit(new Callable<X509Certificate>() {
            @Override
            public X509Certificate call() throws CertificateException {
                return certificateFromPemString(pemCert);
            }
        });
    }

    /**
     * Parses both PEMs synchronously and compares the keys with PublicKey.equals, so the result
     * depends on how the key classes implement equals. Exceptions from either parse are thrown to
     * the caller.
     */
    public static boolean isPublicKeyOfCertificate(@NonNull final String pemCert,
                                                   @NonNull final String pemPubKey)
            throws InvalidKeyException, CertificateException {
        final Certificate cert = certificateFromPemString(pemCert);
        final PublicKey pubKey = AsymmetricCrypto.publicRsaKeyFromPemString(pemPubKey);

        return cert.getPublicKey().equals(pubKey);
    }

    /**
     * Concurrent form of isPublicKeyOfCertificate: the certificate and the key are parsed in
     * parallel, and the comparison runs in the callable once both are combined with allOf.
     */
    public static Future<Boolean> isPublicKeyOfCertificateAsync(@NonNull final String pemCert,
                                                           @NonNull final String pemPubKey) {
        final Future<X509Certificate> fCert = certificateFromPemStringAsync(pemCert);
        final Future<PublicKey> fKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(pemPubKey);

        return ThreadUtils.then(
                ThreadUtils.allOf(fCert, fKey), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws ExecutionException, InterruptedException {
                        return fCert.get().getPublicKey().equals(fKey.get());
                    }
                });
    }

    /**
     * Runs validateCertificateChain on the executor. A failed check still yields false, while an
     * empty chain surfaces as an ExecutionException from get.
     */
    public static Future<Boolean> validateCertificateChainAsync(@NonNull final Iterable<X509Certificate> chain,
                                                                @NonNull final Calendar dt) {
        return CryptoUtils.getAsyncExecService().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return validateCertificateChain(chain, dt);
            }
        });
    }

    /**
     * Reads the subject name through the certificate holder and takes its common name with
     * DistinguishedNameHolder; the organization getter below works the same way.
     */
    public static String getCertificateSubjectCommonName(@NonNull final X509Certificate certificate) {
        return DistinguishedNameHolder.getCommonName(getCertificateSubjectDn(certificate));
    }

    public static String getCertificateSubjectOrganization(@NonNull final X509Certificate certificate) {
        return DistinguishedNameHolder.getOrganization(getCertificateSubjectDn(certificate));
    }

    /**
     * Gets the subject as an X500Name through a JcaX509CertificateHolder; this is the form
     * compared when chain links are matched. An encoding failure becomes an
     * IllegalArgumentException whose message is just the certificate's class name.
     */
    private static X500Name getCertificateSubjectDn(@NonNull final X509Certificate certificate) {
        try {
            final JcaX509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
            return holder.getSubject();
        }
        catch (final CertificateEncodingException e) {
            throw new IllegalArgumentException(certificate.getClass().getSimpleName());
        }
    }

    /**
     * Same as getCertificateSubjectDn but returns the issuer name, which is compared against the
     * parent's subject in chain checks.
     */
    private static X500Name getCertificateIssuerDn(@NonNull final X509Certificate certificate) {
        try {
            final JcaX509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
            return holder.getIssuer();
        }
        catch (final CertificateEncodingException e) {
            throw new IllegalArgumentException(certificate.getClass().getSimpleName());
        }
    }

    /**
     * Parses the certificate asynchronously and then checks the signature slice against the data
     * slice with the certificate's public key through AsymmetricCrypto. The offsets and lengths
     * are passed through unchanged.
     */
    public static Future<Boolean> verifySignatureAsync(@NonNull final String certPem,
                                                       @NonNull final byte[] data,
                                                       final int dataOffset,
                                                       final int dataLength,
                                                       @NonNull final byte[] signature,
                                                       final int sigOffset,
                                                       final int sigLength) {

        return ThreadUtils.then(
                certificateFromPemStringAsync(certPem),
                new ICallable<Future<? extends X509Certificate>, Boolean>() {
                    @Override
                    public Boolean call(final Future<? extends X509Certificate> iFuture)
                            throws ExecutionException, InterruptedException {

                        return verifySignature(iFuture.get(),
                                data, dataOffset, dataLength, signature, sigOffset, sigLength);
                    }
                },
                7);
    }

    /**
     * Synchronous form: a PEM that cannot be decoded throws CertificateException, and otherwise
     * the result is whatever AsymmetricCrypto.verifySignature reports.
     */
    public static boolean verifySignature(@NonNull final String certPem,
                                       @NonNull final byte[] data,
                                       final int dataOffset,
                                       final int dataLength,
                                       @NonNull final byte[] signature,
                                       final int sigOffset,
                                       final int sigLength) throws CertificateException {
        return verifySignature(certificateFromPemString(certPem),
                               data, dataOffset, dataLength, signature, sigOffset, sigLength);
    }

    /**
     * The certificate itself is not validated here; only its public key is used, so a certificate
     * that is expired or outside any chain still verifies signatures.
     */
    private static boolean verifySignature(@NonNull final X509Certificate certificate,
                                          @NonNull final byte[] data,
                                          final int dataOffset,
                                          final int dataLength,
                                          @NonNull final byte[] signature,
                                          final int sigOffset,
                                          final int sigLength) {
        return AsymmetricCrypto.verifySignature(certificate.getPublicKey(),
                                                data, dataOffset, dataLength,
                                                signature, sigOffset, sigLength);
    }

    /**
     * Fingerprints the subject public key rather than the whole certificate, so two certificates
     * for the same key give the same value.
     */
    public static String getSubjectPublicKeySha256Fingerprint(@NonNull final X509Certificate certificate) {
        return AsymmetricCrypto.getSha256Fingerprint(certificate.getPublicKey());
    }

    /**
     * Converts the subject name into a DistinguishedNameHolder; the issuer variant below does the
     * same for the issuer name.
     */
    public static DistinguishedNameHolder getCertificateSubjectName(@NonNull final X509Certificate certificate) {
        return DistinguishedNameHolder.fromX500Name(getCertificateSubjectDn(certificate));
    }

    public static DistinguishedNameHolder getCertificateIssuerName(@NonNull final X509Certificate certificate) {
        return DistinguishedNameHolder.fromX500Name(getCertificateIssuerDn(certificate));
    }

    /**
     * Accepts any Certificate, but only an X509Certificate has a notAfter date; any other type
     * throws CertificateException.
     */
    public static Date getCertificateExpirationDate(@NonNull final Certificate certificate) throws CertificateException {
        if (!(certificate instanceof X509Certificate)) {
            throw new CertificateException("Wrong certificate format");
        }

        return ((X509Certificate) certificate).getNotAfter();
    }
}
