/*
 * Builds, encodes, parses and checks X.509 material with the Spongy Castle (Bouncy Castle) API and
 * the JCA: PKCS#10 requests, RSA-signed v3 certificates, PEM text, chain validation and signature
 * checks. Certificate creation always ends in generateCertificate; the PEM and async variants
 * first parse keys or wrap the call in a future, then delegate to it. Chain validation runs root
 * first: each certificate is checked for version and validity time, then against its parent by
 * name, CA status, path length budget and signature. The only mutable shared state is a lazily
 * created X.509 CertificateFactory used when parsing PEM certificates.
 */
package com.torvetia.odm.companion.util.crypto;

import android.util.Log;

import androidx.annotation.NonNull;

import nielsen.metersdk.utilities.crypto.AsymmetricCrypto;
import nielsen.metersdk.utilities.crypto.CryptoUtils;
import nielsen.metersdk.utilities.crypto.DistinguishedNameHolder;
import nielsen.metersdk.utilities.threading.ICallable;
import nielsen.metersdk.utilities.threading.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

/**
 * All members are static; the cached certificate factory is the one piece of state that outlives a
 * call.
 */
public final class Certificates {
    private static final String TAG = "Certificates";

    /**
     * Builds a PKCS#10 request for publicKey, signed with SHA-256/RSA by privateKey. The subject
     * carries only CN, O and OU, and the requested extensions carry a single DNS subject
     * alternative name. Returns PEM text with CRLF line breaks and no trailing break.
     */
    public static String generateCsr(PrivateKey privateKey, PublicKey publicKey, String subjCommonName,
                                     String subjectAlternativeName, String subjOrganizationName,
                                     String subjOrganizationUnitName, String subjEmail,
                                     String subjCountry, String subjCity, String subjState,
                                     String subjZip)
            throws ExecutionException, InterruptedException, IOException, NoSuchAlgorithmException,
                    SignatureException, NoSuchProviderException, InvalidKeyException {
        // These are parallel vectors: the extension at index i in values belongs to the OID at
        // index i in oids, which is how X509Extensions pairs them.
        Vector<Object> oids = new Vector<Object>();
        Vector<Object> values = new Vector<Object>();

        oids.add(X509Extensions.SubjectAlternativeName);
        // The alternative name holds exactly one GeneralName of type dNSName, built from
        // subjectAlternativeName.
        GeneralNames subjectAltName = new GeneralNames(new GeneralName(GeneralName.dNSName, subjectAlternativeName));
        ASN1Encodable asn1SubjectAltName = new DEROctetString(subjectAltName);
        // The false flag makes the extension non-critical; its value is the DER octet string that
        // wraps the encoded GeneralNames.
        values.add(new X509Extension(false, (DEROctetString) asn1SubjectAltName));

        ASN1Encodable ans1Extension = new X509Extensions(oids, values);
        ASN1Set extWrapper = new DERSet(ans1Extension);
        // Requested extensions travel in the request as a pkcs-9 extensionRequest attribute, whose
        // value must be an ASN.1 SET, hence the DERSet wrapper.
        Attribute extensionAttribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extWrapper);

        DERSet certificateRequestAttributes = new DERSet(extensionAttribute);

        // Hashtable rejects null values, so the common name, organization and organization unit
        // must all be non-null, or put throws NullPointerException.
        Hashtable subjRdn  = new Hashtable();

        subjRdn.put(X509Name.CN, subjCommonName);
        subjRdn.put(X509Name.O, subjOrganizationName);
        subjRdn.put(X509Name.OU, subjOrganizationUnitName);

        Hashtable attrs  = new Hashtable();
        Vector order  = new Vector();

        // The RDN order of the subject follows the Hashtable's key enumeration, not the order of
        // the put calls above; order and attrs end up holding the same three keys.
        Enumeration eValues = subjRdn.keys();

        while (eValues.hasMoreElements()) {
            Object type = eValues.nextElement();
            attrs.put(type, (String)subjRdn.get(type));
            order.add(type);
        }

        X509Name subject = new X509Name(order, attrs);

        // The request is signed as it is constructed. publicKey is embedded as given, and nothing
        // here checks that it pairs with privateKey.
        PKCS10CertificationRequest cr = new PKCS10CertificationRequest(
                PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), subject, publicKey,
                certificateRequestAttributes, privateKey);

        return toPemString(cr);
    }

    /**
     * Wraps the request's DER encoding in a CERTIFICATE REQUEST PEM block.
     */
    private static String toPemString(PKCS10CertificationRequest csr) throws IOException {
        final PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
        final StringWriter stringWriter = new StringWriter();
        final PEMWriter pemWriter = new PEMWriter(stringWriter);
        pemWriter.writeObject(pemObject);
        pemWriter.close();
        stringWriter.close();
        // LF becomes CRLF, then the final two characters are dropped. These are the CRLF after the
        // footer, so "...-----END CERTIFICATE REQUEST-----\r\n" ends at the last dash.
        String result = stringWriter.toString().replace("\n", "\r\n");
        return result.substring(0, result.length() - 2);
    }

    /**
     * PEM-encodes a key parameter with the same CRLF conversion and trailing-break removal as
     * toPemString.
     */
    private static String serialize(final AsymmetricKeyParameter asymmetricKeyParameter)
            throws IOException {
        final StringWriter stringWriter = new StringWriter();
        final PEMWriter pemWriter = new PEMWriter(stringWriter);
        pemWriter.writeObject(asymmetricKeyParameter);
        pemWriter.close();
        stringWriter.close();
        String result = stringWriter.toString().replace("\n", "\r\n");
        return result.substring(0, result.length() - 2);
    }

    /**
     * The field is volatile so that a thread seeing a non-null value also sees a fully built
     * factory; the double-checked locking below depends on that.
     */
    private static volatile CertificateFactory certFactory;

    /**
     * Lazily creates one X.509 factory shared by all callers. The second null check inside the
     * lock stops two threads that both passed the first check from each creating one. If
     * getInstance fails, the field stays null and a RuntimeException propagates, so the next call
     * tries again.
     */
    private static CertificateFactory certificateFactoryInstance() {
        if (certFactory == null) {
            synchronized (Certificates.class) {
                if (certFactory == null) {
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        certFactory = cf;
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }
                }

            }
        }
        return certFactory;
    }


    /**
     * The issuer public key comes first here, while the String overload of generateCertificatePem
     * takes the issuer private key first. The three PEM keys are parsed as separate futures. The
     * callable given to ThreadUtils.then reads each with get(), so a parse failure makes those
     * calls throw ExecutionException, and then delegates to the key-based generateCertificatePem.
     */
    public static Future<String> generateCertificatePemAsync(@NonNull final String issuerPublicKey,
            @NonNull final String issuerPrivateKey, @NonNull final DistinguishedNameHolder issuer,
                                                         @NonNull String subjectPublicKey, @NonNull final DistinguishedNameHolder subject,
                                                         final boolean isSubjectCA, final int pathLength,
                                                         @NonNull final Date notBefore, @NonNull final Date notAfter) {
        final Future<PublicKey> issPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(issuerPublicKey);
        final Future<PrivateKey> issPrivKey = AsymmetricCrypto.privateRsaKeyFromPemStringAsync(issuerPrivateKey);
        final Future<PublicKey> subPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(subjectPublicKey);

        return ThreadUtils.then(ThreadUtils.allOf(issPubKey, issPrivKey, subPubKey), new Callable<String>() {
            @Override
            public String call() throws ExecutionException, InterruptedException {
                return generateCertificatePem(issPrivKey.get(), issPubKey.get(), issuer,
                        subPubKey.get(), subject, isSubjectCA, pathLength, notBefore, notAfter);
            }
        });
    }


    /**
     * Blocking form: parses the three PEM keys in parallel, waits on the combined future, then
     * builds the certificate and returns it as PEM.
     */
    public static String generateCertificatePem(@NonNull String issuerPrivateKey,
                                                @NonNull String issuerPublicKey, @NonNull DistinguishedNameHolder issuer,
                                                @NonNull String subjectPublicKey, @NonNull DistinguishedNameHolder subject,
                                                boolean isSubjectCA, int pathLength,
                                                @NonNull Date notBefore, @NonNull Date notAfter)
            throws InterruptedException {
        final Future<PublicKey> issPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(issuerPublicKey);
        final Future<PrivateKey> issPrivKey = AsymmetricCrypto.privateRsaKeyFromPemStringAsync(issuerPrivateKey);
        final Future<PublicKey> subPubKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(subjectPublicKey);

        try {
            ThreadUtils.allOf(issPubKey, issPrivKey, subPubKey).get();
            return generateCertificatePem(issPrivKey.get(), issPubKey.get(), issuer,
                    subPubKey.get(), subject, isSubjectCA, pathLength, notBefore, notAfter);
        } catch (ExecutionException e) {
            // Any ExecutionException raised while waiting or reading a key becomes an
            // IllegalArgumentException carrying the underlying parse error as its cause;
            // InterruptedException goes to the caller unchanged.
            throw new IllegalArgumentException("Wrong format of the private or the public key", e.getCause());
        }
    }

    /**
     * Builds a v3 certificate for subjectPublicKey and signs it with issuerPrivateKey.
     * issuerPublicKey feeds only the authority key identifier, so the caller must pass a matching
     * issuer pair. Checked library exceptions become unchecked: a signer creation failure becomes
     * IllegalArgumentException, and conversion or extension failures become RuntimeException.
     */
    public static Certificate generateCertificate(@NonNull PrivateKey issuerPrivateKey,
                                                  @NonNull PublicKey issuerPublicKey, @NonNull DistinguishedNameHolder issuer,
                                                  @NonNull PublicKey subjectPublicKey,
                                                  @NonNull DistinguishedNameHolder subject,
                                                  boolean isSubjectCA, int pathLength,
                                                  @NonNull Date notBefore, @NonNull Date notAfter) {
        try {
            // The serial is 64 random bits from the shared generator, read as a non-negative
            // BigInteger below 2^64.
            BigInteger serial = new BigInteger(64, CryptoUtils.getRandomGenerator());

            X500Name subName = subject.toX500Name();
            X500Name issName = issuer.toX500Name();

            // PublicKey.getEncoded yields the X.509 SubjectPublicKeyInfo DER, so it parses
            // straight into the structure used by the builder and by the key identifier helpers.
            SubjectPublicKeyInfo subInfo = SubjectPublicKeyInfo.getInstance(
                    ASN1Sequence.getInstance(subjectPublicKey.getEncoded()));
            SubjectPublicKeyInfo issInfo = SubjectPublicKeyInfo.getInstance(
                    ASN1Sequence.getInstance(issuerPublicKey.getEncoded()));

            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                    issName, serial, notBefore, notAfter, subName, subInfo);

            // Each alternative name extension holds one non-critical DNS name and is added only
            // when the name is non-null and non-empty; an empty string adds nothing.
            if (subject.getAltName() != null && !subject.getAltName().isEmpty()) {
                GeneralNames names = GeneralNames.getInstance(new DERSequence(
                        new GeneralName(GeneralName.dNSName, subject.getAltName())));
                builder.addExtension(Extension.subjectAlternativeName, false, names);
            }

            if (issuer.getAltName() != null && !issuer.getAltName().isEmpty()) {
                GeneralNames names = GeneralNames.getInstance(new DERSequence(
                        new GeneralName(GeneralName.dNSName, issuer.getAltName())));
                builder.addExtension(Extension.issuerAlternativeName, false, names);
            }

            // Key usage is a bitwise OR of flags, and only the CA branch includes keyCertSign.
            // isCaCertificate requires keyCertSign whenever a key usage extension is present.
            int keyUsage;
            if (isSubjectCA) {
                keyUsage = KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.encipherOnly;

                // basicConstraints is added only for a CA with pathLength 0 or above. A CA with
                // pathLength below 0 gets no basicConstraints extension. getBasicConstraints
                // then returns -1 for the issued certificate, and isCaCertificate reports it as
                // not a CA.
                if (pathLength >= 0) {
                    // The basicConstraints extension is marked non-critical here.
                    builder.addExtension(Extension.basicConstraints, false,
                            new BasicConstraints(pathLength));
                }
            } else {
                keyUsage = KeyUsage.digitalSignature | KeyUsage.encipherOnly;
            }

            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            // Key usage is marked critical. The subject key identifier comes from the subject key
            // and the authority key identifier from the issuer key, so a child's authority
            // identifier matches the subject identifier of a certificate this method made for the
            // issuer's key.
            builder
                    .addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage))
                    .addExtension(Extension.subjectKeyIdentifier, false,
                            utils.createSubjectKeyIdentifier(subInfo))
                    .addExtension(Extension.authorityKeyIdentifier, false,
                            utils.createAuthorityKeyIdentifier(issInfo))
                    ;

            // The signer signs the TBS structure with SHA-256/RSA under the issuer private key. A
            // key this signer cannot use fails with OperatorCreationException, which is rethrown
            // as IllegalArgumentException below.
            X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder(
                    "SHA256WithRSAEncryption").build(issuerPrivateKey));

            // Converts the signed holder into a JCA Certificate through a fresh BouncyCastle
            // provider instance.
            final Certificate certificate = new JcaX509CertificateConverter()
                    .setProvider(new BouncyCastleProvider())
                    .getCertificate(holder);

            return certificate;
        } catch (OperatorCreationException e) {
            throw new IllegalArgumentException("Cannot sign the certificate with the private key", e);
        } catch (CertificateException e) {
            throw new RuntimeException("Cannot generate a certificate", e);
        } catch (CertIOException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Key-based PEM variant: builds the certificate, then encodes it as a CERTIFICATE block; an
     * encoding failure is rethrown unchecked.
     */
    public static String generateCertificatePem(@NonNull PrivateKey issuerPrivateKey,
                                                @NonNull PublicKey issuerPublicKey, @NonNull DistinguishedNameHolder issuer,
                                                @NonNull PublicKey subjectPublicKey, @NonNull DistinguishedNameHolder subject,
                                                boolean isSubjectCA, int pathLength,
                                                @NonNull Date notBefore, @NonNull Date notAfter) {
        try {
            return certificateToPemString(generateCertificate(issuerPrivateKey, issuerPublicKey, issuer,
                    subjectPublicKey,
                    subject, isSubjectCA, pathLength, notBefore, notAfter));
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs generateCertificate on the shared async executor; its unchecked exceptions reach
     * callers as ExecutionException from the future's get().
     */
    public static Future<Certificate> generateCertificateAsync(@NonNull final PrivateKey issuerPrivateKey,
            @NonNull final PublicKey issuerPublicKey, @NonNull final DistinguishedNameHolder issuer,
                                                               @NonNull final PublicKey subjectPublicKey, @NonNull final DistinguishedNameHolder subject,
                                                               final boolean isSubjectCA, final int pathLength,
                                                               @NonNull final Date notBefore, @NonNull final Date notAfter) {
        return CryptoUtils.getAsyncExecService().submit(
                new Callable<Certificate>() {
                    @Override
                    public Certificate call() {
                        return generateCertificate(issuerPrivateKey, issuerPublicKey, issuer, subjectPublicKey,
                                subject, isSubjectCA, pathLength, notBefore, notAfter);
                    }
                }
        );
    }

    /*
     * Validates a certificate chain that starts with a self-signed root certificate
     */
    public static boolean validateCertificateChain(@NonNull Iterable<X509Certificate> chain,
                                                   @NonNull Calendar dt) {
        Iterator<X509Certificate> iter = chain.iterator();

        X509Certificate cert;
        try {
            // An empty chain throws IllegalArgumentException, which the catch below does not
            // handle, so it reaches the caller instead of producing false.
            if (!iter.hasNext()) {
                throw new IllegalArgumentException("Certificate chain is empty!");
            }

            // Check signature of the root certificate
            cert = iter.next();
            validateCertificate(cert, dt);
            // The root must pass the version and time checks and be self-signed. Its own path
            // length, if any, applies only when it acts as a parent in the loop.
            if (!isSelfSignedCertificate(cert)) {
                throw new CertificateException("Root certificate is not self-signed!");
            }

            X509Certificate parentCert;

            Date validPeriodEnd = cert.getNotAfter();
            int maxPathLen = Integer.MAX_VALUE;
            // Holds the parent whose path length set the current budget; it is used only to name
            // that certificate in the path length error.
            X509Certificate nameConstraintsCert = null;

            while (iter.hasNext()) {
                // The path budget starts at Integer.MAX_VALUE; each child certificate checks it
                // and then uses up one step. When a parent's path length n is below the budget,
                // the budget becomes n, and that limit applies from the next child on. For
                // example, a root with path length 1 sets the budget to 1 while its first child is
                // checked, the second child uses that step, and a fourth certificate finds 0 and
                // fails.
                if (maxPathLen-- == 0) {
                    // The budget reaches zero only after some parent has lowered it, so
                    // nameConstraintsCert is set by then. The message gives the CN and O of that
                    // certificate's issuer DN.
                    throw new CertificateException(String.format(
                            "Violation of certificate chain path length restriction imposed by %1$s (%2$s)",
                            DistinguishedNameHolder.getCommonName(getCertificateIssuerDn(nameConstraintsCert)),
                            DistinguishedNameHolder.getOrganization(getCertificateIssuerDn(nameConstraintsCert))));
                }

                // Check the next certificate against its parent
                parentCert = cert;
                cert = iter.next();
                validateCertificate(cert, dt);

                // Names are compared as X500Name values, each read again from the certificate's
                // encoding.
                if (!getCertificateSubjectDn(parentCert).equals(getCertificateIssuerDn(cert))) {
                    throw new CertificateException("Certificates are not chained!");
                }

                // Only parents are checked for CA status, so the last certificate in the chain may
                // be an end-entity certificate.
                if (!isCaCertificate(parentCert)) {
                    throw new CertificateException("Parent certificate is not a CA certificate!");
                }
                // A parent without a CA path length comes back as null and sets no limit. A path
                // length of 0 or more can lower maxPathLen.
                Integer currentCertPathLen = getCertificateMaxPathLength(parentCert);
                // A path length equal to the budget leaves both the budget and the recorded
                // certificate unchanged. An unlimited CA reports Integer.MAX_VALUE, which is never
                // below the budget after its first decrement.
                if (currentCertPathLen != null && (currentCertPathLen < maxPathLen)) {
                    maxPathLen = currentCertPathLen;
                    nameConstraintsCert = parentCert;
                }

                try {
                    // Any verify failure, such as a wrong key or an unsupported algorithm, becomes
                    // a CertificateException so that the method ends in false.
                    cert.verify(parentCert.getPublicKey());
                } catch (Exception e) {
                    throw new CertificateException("Certificate signature validation failed!", e);
                }

                if (validPeriodEnd.after(cert.getNotAfter())) {
                    validPeriodEnd = cert.getNotAfter();
                }
            }
        } catch (CertificateException e) {
            // Every CertificateException from any check is logged with its message and gives
            // false; other exceptions propagate.
            Log.e(TAG, "Validation of the certificate chain failed: " + e.getMessage());
            return false;
        }

        return true;
    }

    public static boolean validatePemCertificateChain(@NonNull Iterable<String> chain,
                                                      @NonNull Calendar dt) throws CertificateException {
        // Every element is parsed before validation starts, and the order is kept, so the first
        // string must be the root. A malformed element throws CertificateException to the caller
        // instead of giving false.
        ArrayList<X509Certificate> certs = new ArrayList<>();
        for (String chainPart: chain) {
            certs.add(certificateFromPemString(chainPart));
        }

        return validateCertificateChain(certs, dt);
    }

    public static Future<Boolean> validatePemCertificateChainAsync(@NonNull Iterable<String> chain,
            @NonNull final Calendar dt) {

        // One parse future per element, in chain order. The raw list is cast to a Future array for
        // allOf and back to typed futures when read.
        final ArrayList fCerts = new ArrayList();
        for (String chainPart: chain) {
            final Future fc = certificateFromPemStringAsync(chainPart);
            fCerts.add(fc);
        }
        return ThreadUtils.then(ThreadUtils.allOf((Future<X509Certificate>[]) fCerts.toArray(new Future[0])), new Callable<Boolean>() {
            @Override
            public Boolean call() throws ExecutionException, InterruptedException {
                // Collects the parsed certificates in their original order; a failed parse makes
                // get() throw ExecutionException out of this callable.
                ArrayList<X509Certificate> certs = new ArrayList<>();
                for (Future<X509Certificate> fc : (ArrayList<Future<X509Certificate>>)fCerts) {
                    certs.add(fc.get());
                }

                return validateCertificateChain(certs, dt);
            }
        });
    }

    /**
     * A certificate counts as a CA only if basicConstraints marks it as one and it either has no
     * key usage extension or has keyCertSign set. Index 5 is keyCertSign in the bit order
     * getKeyUsage uses. For example, a CA whose key usage holds only digitalSignature returns
     * false.
     */
    public static boolean isCaCertificate(@NonNull X509Certificate cert) {
        if (cert.getBasicConstraints() < 0) {
            return false;
        }
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage == null || keyUsage[5] /*keyCertSign*/ ) {
            return true;
        }
        return false;
    }

    public static Integer getCertificateMaxPathLength(@NonNull X509Certificate cert) {
        // getBasicConstraints returns -1 for a non-CA, Integer.MAX_VALUE for a CA without a limit,
        // and otherwise the path length. This method therefore returns null for -1, and
        // Integer.MAX_VALUE for an unlimited CA.
        int pathLength = cert.getBasicConstraints();

        if (pathLength >= 0) {
            return pathLength;
        }
        return null;
    }

    /**
     * A certificate is self-signed here only if its subject DN equals its issuer DN and its
     * signature verifies under its own public key. Any exception from verify gives false rather
     * than propagating.
     */
    public static boolean isSelfSignedCertificate(@NonNull X509Certificate cert) {
        // Check subject & issuer
        if (!getCertificateSubjectDn(cert).equals(getCertificateIssuerDn(cert))) {
            return false;
        }
        // Check signature
        try {
            cert.verify(cert.getPublicKey());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Rejects anything but a version 3 certificate, and any certificate whose validity window
     * excludes dt's instant. Both bounds are inclusive: an instant equal to notBefore or notAfter
     * passes, since only before and after fail.
     */
    private static void validateCertificate(@NonNull X509Certificate cert, @NonNull Calendar dt)
            throws CertificateException {
        // Check version = 3
        if (cert.getVersion() != 3) {
            throw new CertificateException(
                    "Wrong certificate version: " + cert.getVersion());
        }
        // Cloning keeps the time zone change from altering the caller's Calendar.
        dt = (Calendar) dt.clone();
        dt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = dt.getTime();


        // Check validity period
        Date notBefore = cert.getNotBefore();
        if (now.before(notBefore)) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            throw new CertificateException(String.format(
                    "Certificate is not yet valid: time = %1$s, validity time = %2$s",
                    fmt.format(now), fmt.format(notBefore)));
        }
        Date notAfter = cert.getNotAfter();
        if (now.after(notAfter)) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            throw new CertificateException(String.format(
                    "Certificate has expired: time = %1$s, expiration time = %2$s",
                    fmt.format(now), fmt.format(notAfter)));
        }
    }

    /**
     * Wraps the DER encoding in a CERTIFICATE PEM block. The text layout comes from
     * CryptoUtils.pemToString, not from the PEMWriter path that toPemString uses.
     */
    public static String certificateToPemString(@NonNull Certificate cert)
            throws CertificateEncodingException {
        PemObject pemObject = new PemObject("CERTIFICATE", cert.getEncoded());
        return CryptoUtils.pemToString(pemObject);
    }

    /**
     * Reads only the first PEM block and does not check its label; the block's bytes go to the
     * shared X.509 factory. Input with no PEM block throws CertificateException, a non-X.509
     * result throws one with no message, and an IOException from the reader becomes
     * RuntimeException. The try-with-resources closes the reader on every path.
     */
    public static X509Certificate certificateFromPemString(@NonNull String pem)
            throws CertificateException {
        StringReader sr = new StringReader(pem);
        try (PemReader pr = new PemReader(sr)) {
            final PemObject pemObject = pr.readPemObject();
            if (pemObject == null) {
                throw new CertificateException("Wrong certificate format");
            }
            Certificate cert = certificateFactoryInstance().generateCertificate(new ByteArrayInputStream(pemObject.getContent()));
            if (!(cert instanceof X509Certificate)) {
                throw new CertificateException();
            }
            return (X509Certificate) cert;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses on the shared executor; format errors reach the caller as ExecutionException from
     * get().
     */
    public static Future<X509Certificate> certificateFromPemStringAsync(@NonNull final String pem) {
        return CryptoUtils.getAsyncExecService().submit(new Callable<X509Certificate>() {
            @Override
            public X509Certificate call() throws CertificateException {
                return certificateFromPemString(pem);
            }
        });
    }

    /**
     * Parses both inputs and compares the keys with PublicKey.equals, so the result rests on the
     * key classes' equality. The key text must parse as an RSA public key, or this throws before
     * any comparison.
     */
    public static boolean isPublicKeyOfCertificate(@NonNull String pemCertificate,
                                                   @NonNull String pemPublicKey)
            throws InvalidKeyException, CertificateException {
        final Certificate c = certificateFromPemString(pemCertificate);
        final PublicKey k = AsymmetricCrypto.publicRsaKeyFromPemString(pemPublicKey);

        return c.getPublicKey().equals(k);
    }

    public static Future<Boolean> isPublicKeyOfCertificateAsync(@NonNull final String pemCertificate,
            @NonNull final String pemPublicKey) {
        // Raw futures: the callable casts the certificate result and compares its key with the
        // parsed key. If either parse fails, get() throws ExecutionException out of the callable.
        final Future fCert = certificateFromPemStringAsync(pemCertificate);
        final Future fKey = AsymmetricCrypto.publicRsaKeyFromPemStringAsync(pemPublicKey);

        return ThreadUtils.then(ThreadUtils.allOf(fCert, fKey), new Callable<Boolean>() {
            @Override
            public Boolean call() throws ExecutionException, InterruptedException {
                X509Certificate c = (X509Certificate) fCert.get();
                return c.getPublicKey().equals(fKey.get());
            }
        });
    }

    /**
     * Runs validateCertificateChain on the shared executor. An empty chain's
     * IllegalArgumentException reaches the caller as ExecutionException, while failed checks
     * complete the future with false.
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


    public static String getCertificateSubjectCommonName(@NonNull X509Certificate cert) {
        return DistinguishedNameHolder.getCommonName(getCertificateSubjectDn(cert));
    }

    public static String getCertificateSubjectOrganization(@NonNull X509Certificate cert) {
        return DistinguishedNameHolder.getOrganization(getCertificateSubjectDn(cert));
    }

    /**
     * Reads the DN again from the certificate's encoding through a holder. An encoding failure
     * becomes an IllegalArgumentException whose message is only the certificate's class name, with
     * no cause attached.
     */
    private static X500Name getCertificateSubjectDn(@NonNull X509Certificate cert) {
        try {
            return (new JcaX509CertificateHolder(cert)).getSubject();
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(cert.getClass().getSimpleName());
        }
    }

    private static X500Name getCertificateIssuerDn(@NonNull X509Certificate cert) {
        try {
            return (new JcaX509CertificateHolder(cert)).getIssuer();
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(cert.getClass().getSimpleName());
        }
    }

    /**
     * Parses the PEM certificate asynchronously, then checks the signature slice against the data
     * slice with that certificate's public key; offsets and lengths are passed through unchanged.
     */
    public static Future<Boolean> verifySignatureAsync(@NonNull String cert,
            @NonNull final byte[] data, final int dataOffset, final int dataLength,
            @NonNull final byte[] signature, final int signatureOffset, final int signatureLength) {
        return ThreadUtils.then(certificateFromPemStringAsync(cert), new ICallable<Future<? extends X509Certificate>, Boolean>() {
            @Override
            public Boolean call(Future<? extends X509Certificate> x509CertificateFuture) throws ExecutionException, InterruptedException {
                return verifySignature(x509CertificateFuture.get(), data, dataOffset, dataLength, signature, signatureOffset, signatureLength);
            }
        }, 7);
    }

    /**
     * Blocking form: a PEM parse error throws CertificateException before any signature check.
     */
    public static boolean verifySignature(@NonNull String cert, @NonNull byte[] data, int dataOffset,
                                          int dataLength, @NonNull byte[] signature,
                                          int signatureOffset, int signatureLength) throws CertificateException {
        return verifySignature(certificateFromPemString(cert), data, dataOffset, dataLength, signature,
                signatureOffset, signatureLength);
    }

    /**
     * Uses only the certificate's public key; neither validity dates nor chain are checked here.
     */
    private static boolean verifySignature(@NonNull X509Certificate cert, @NonNull byte[] data,
                                           int dataOffset, int dataLength, @NonNull byte[] signature,
                                           int signatureOffset, int signatureLength) {
        return AsymmetricCrypto.verifySignature(cert.getPublicKey(), data, dataOffset, dataLength,
                signature, signatureOffset, signatureLength);
    }

    /**
     * Gets a SHA-256 fingerprint of the subject public key of an X.509 certificate.
     *
     * @param cert Certificate.
     * @return SHA-256 fingerprint of the subject public key.
     */
    public static String getSubjectPublicKeySha256Fingerprint(@NonNull X509Certificate cert) {
        return AsymmetricCrypto.getSha256Fingerprint(cert.getPublicKey());
    }

    /**
     * Turns the subject DN, read through the holder, into a DistinguishedNameHolder.
     */
    public static DistinguishedNameHolder getCertificateSubjectName(@NonNull X509Certificate cert) {
        return DistinguishedNameHolder.fromX500Name(getCertificateSubjectDn(cert));
    }

    public static DistinguishedNameHolder getCertificateIssuerName(@NonNull X509Certificate cert) {
        return DistinguishedNameHolder.fromX500Name(getCertificateIssuerDn(cert));
    }
    
    /**
     * Returns the expiration date for the given certificate.
     * 
     * @param cert Certificate
     * 
     * @return Certificate expiration date
     * 
     * @throws CertificateException if the certificate is null or if its format doesn't match {@link X509Certificate}
     */
    public static Date getCertificateExpirationDate(@NonNull Certificate cert)
    		throws CertificateException {
    	if (cert instanceof X509Certificate) {
    		return ((X509Certificate) cert).getNotAfter();
    	}
    	else {
			throw new CertificateException("Wrong certificate format");    		
    	}
    }
}
