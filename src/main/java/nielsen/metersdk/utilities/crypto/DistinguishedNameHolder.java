package nielsen.metersdk.utilities.crypto;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

/**
 * Distinguished name structure.
 */
public final class DistinguishedNameHolder {
    /**
     * Every field may be null or empty. equals, hashCode, toString and toX500Name all treat the
     * two the same way, as an absent value.
     */
    @Nullable
    private String commonName;
    @Nullable
    private String altName;
    @Nullable
    private String organizationName;
    @Nullable
    private String organizationUnitName;
    @Nullable
    private String email;
    @Nullable
    private String country;
    @Nullable
    private String city;
    @Nullable
    private String state;
    @Nullable
    private String zip;

    /**
     * Initializes a new instance of the {@link DistinguishedNameHolder} class.
     */
    private DistinguishedNameHolder() {
    }

    /**
     * Initializes a new instance of the {@link DistinguishedNameHolder} class.
     * @param anotherHolder Instance of {@link DistinguishedNameHolder} to initialize from.
     */
    private DistinguishedNameHolder(@NonNull DistinguishedNameHolder anotherHolder) {
        // Copies each field so a built instance is detached from the Builder's holder; later
        // setter calls on the Builder do not change it.
        this.commonName = anotherHolder.commonName;
        this.altName = anotherHolder.altName;
        this.organizationName = anotherHolder.organizationName;
        this.organizationUnitName = anotherHolder.organizationUnitName;
        this.email = anotherHolder.email;
        this.country = anotherHolder.country;
        this.city = anotherHolder.city;
        this.state = anotherHolder.state;
        this.zip = anotherHolder.zip;
    }

    /**
     * Indicates the common name.
     * @return Common name.
     */
    public @Nullable String getCommonName() {
        return this.commonName;
    }

    /**
     * Indicates the alternative name.
     * @return Alternative name.
     */
    public @Nullable String getAltName() {
        return this.altName;
    }

    /**
     * Indicates the organization name.
     * @return Organization name.
     */
    public @Nullable String getOrganizationName() {
        return this.organizationName;
    }

    /**
     * Indicates the organization unit name.
     * @return Organization unit name.
     */
    public @Nullable String getOrganizationUnitName() {
        return this.organizationUnitName;
    }

    /**
     * Indicates the email.
     * @return Email.
     */
    public @Nullable String getEmail() {
        return this.email;
    }

    /**
     * Indicates the country.
     * @return Country.
     */
    public @Nullable String getCountry() {
        return this.country;
    }

    /**
     * Indicates the city.
     * @return City.
     */
    public @Nullable String getCity() {
        return this.city;
    }

    /**
     * Indicates the state.
     * @return State.
     */
    public @Nullable String getState() {
        return this.state;
    }

    /**
     * Indicates the ZIP.
     * @return ZIP.
     */
    public @Nullable String getZip() {
        return this.zip;
    }

    /**
     * Build an {@link X500Name} instance.
     * @return {@link X500Name} instance constructed from current holder.
     */
    public X500Name toX500Name() {
        // The fixed order CN, O, OU, C, E, L, ST, POSTAL_CODE decides the RDN order of the
        // resulting name. altName has no entry here and fromX500Name never sets it, so it is lost
        // in a round trip through X500Name.
        List<Pair<ASN1ObjectIdentifier, String>> entries = Arrays.asList(
            new Pair<>(BCStyle.CN, this.getCommonName()),
            new Pair<>(BCStyle.O, this.getOrganizationName()),
            new Pair<>(BCStyle.OU, this.getOrganizationUnitName()),
            new Pair<>(BCStyle.C, this.getCountry()),
            new Pair<>(BCStyle.E, this.getEmail()),
            new Pair<>(BCStyle.L, this.getCity()),
            new Pair<>(BCStyle.ST, this.getState()),
            new Pair<>(BCStyle.POSTAL_CODE, this.getZip()));

        ArrayList<RDN> rdns = new ArrayList<>();
        for (Pair<ASN1ObjectIdentifier, String> entry : entries) {
            // Null and empty values produce no RDN at all, rather than an empty attribute.
            if (entry.second == null || entry.second.isEmpty()) {
                continue;
            }

            // Each RDN holds exactly one attribute, always encoded as a UTF8String.
            rdns.add(new RDN(new AttributeTypeAndValue(entry.first, new DERUTF8String(entry.second))));
        }

        // A holder with every field absent yields a name with zero RDNs.
        return new X500Name(rdns.toArray(new RDN[0]));
    }

    /**
     * Build distinguished name structure from an X.500 name.
     * @param x500Name X.500 name provided.
     * @return {@link DistinguishedNameHolder} built from X.500 name.
     */
    public static @NonNull DistinguishedNameHolder fromX500Name(@NonNull X500Name x500Name) {
        // Absent attributes come back as "" rather than null. Since equals treats both alike, the
        // result still equals a holder built with nulls.
        return new Builder()
            .setCommonName(getOid(x500Name, BCStyle.CN))
            .setOrganizationName(getOid(x500Name, BCStyle.O))
            .setOrganizationUnitName(getOid(x500Name, BCStyle.OU))
            .setCountry(getOid(x500Name, BCStyle.C))
            .setEmail(getOid(x500Name, BCStyle.E))
            .setCity(getOid(x500Name, BCStyle.L))
            .setState(getOid(x500Name, BCStyle.ST))
            .setZip(getOid(x500Name, BCStyle.POSTAL_CODE))
            .build();
    }

    /**
     * Indicates the common name out of provided X.500 name.
     * @param name {@link X500Name} instance
     * @return Name if found, empty string otherwise
     */
    public static String getCommonName(@NonNull X500Name name) {
        // Returns "" when the name has no CN.
        return getOid(name, BCStyle.CN);
    }

    /**
     * Indicates the organization name out of provided X.500 name.
     * @param name {@link X500Name} instance
     * @return Name if found, empty string otherwise
     */
    public static String getOrganization(@NonNull X500Name name) {
        // Returns "" when the name has no O.
        return getOid(name, BCStyle.O);
    }

    /**
     * Indicates the value of the given OID within the name.
     * @param name Certificate name.
     * @param id OID to search for.
     * @return Value of the first matching entry if found, empty string otherwise.
     */
    private static String getOid(@NonNull X500Name name, @NonNull ASN1ObjectIdentifier id) {
        RDN[] rdns = name.getRDNs(id);
        // Only the first RDN carrying the OID is read, and only its first attribute; any further
        // values are ignored. IETFUtils.valueToString escapes special characters, so a value a,b
        // comes back as a\,b.
        return (rdns.length > 0) ? IETFUtils.valueToString(rdns[0].getFirst().getValue()) : "";
    }

    /**
     * The hash used to determine identity.
     * @return The hash used to determine identity.
     */
    @Override
    public int hashCode() {
        // Each non-empty field is XORed in as its hash times its own prime. Null and empty fields
        // add nothing, which matches equals. For example, a holder with only country "US" hashes
        // to ("US".hashCode() = 85 * 31 + 83 = 2718) * 23 = 62514. Products wrap on int overflow.
        int hc = 0;

        if (this.commonName != null && !this.commonName.isEmpty()) {
                hc ^= this.commonName.hashCode() * 7;
        }

        if (this.altName != null && !this.altName.isEmpty()) {
            hc ^= this.altName.hashCode() * 13;
        }

        if (this.organizationName != null && !this.organizationName.isEmpty()) {
            hc ^= this.organizationName.hashCode() * 17;
        }

        if (this.organizationUnitName != null && !this.organizationUnitName.isEmpty()) {
            hc ^= this.organizationUnitName.hashCode() * 19;
        }
        if (this.country != null && !this.country.isEmpty()) {
            hc ^= this.country.hashCode() * 23;
        }
        if (this.email != null && !this.email.isEmpty()) {
            hc ^= this.email.hashCode() * 29;
        }
        if (this.city != null && !this.city.isEmpty()) {
            hc ^= this.city.hashCode() * 31;
        }
        if (this.state != null && !this.state.isEmpty()) {
            hc ^= this.state.hashCode() * 37;
        }
        if (this.zip != null && !this.zip.isEmpty()) {
            hc ^= this.zip.hashCode() * 43;
        }

        return hc;
    }

    /**
     * Gets the string representation of the distinguished name.
     * @return The string representation of the distinguished name.
     */
    @Override
    public @NonNull String toString() {
        // The format is '{', then KEY=value; for each non-empty field in a fixed order, then '}',
        // e.g. {CN=a;C=US;}. An all-empty holder gives {}. Unlike toX500Name, ALT is included, and
        // the postal code is labelled ZIP. Values are not escaped, so a ';' inside a value cannot
        // be told apart from a separator.
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        if (this.commonName != null && !this.commonName.isEmpty()) {
            sb.append("CN=");
            sb.append(this.commonName);
            sb.append(";");
        }

        if (this.altName != null && !this.altName.isEmpty()) {
            sb.append("ALT=");
            sb.append(this.altName);
            sb.append(";");
        }

        if (this.organizationName != null && !this.organizationName.isEmpty()) {
            sb.append("O=");
            sb.append(this.organizationName);
            sb.append(";");
        }

        if (this.organizationUnitName != null && !this.organizationUnitName.isEmpty()) {
            sb.append("OU=");
            sb.append(this.organizationUnitName);
            sb.append(";");
        }
        if (this.country != null && !this.country.isEmpty()) {
            sb.append("C=");
            sb.append(this.country);
            sb.append(";");
        }
        if (this.email != null && !this.email.isEmpty()) {
            sb.append("E=");
            sb.append(this.email);
            sb.append(";");
        }
        if (this.city != null && !this.city.isEmpty()) {
            sb.append("L=");
            sb.append(this.city);
            sb.append(";");
        }
        if (this.state != null && !this.state.isEmpty()) {
            sb.append("ST=");
            sb.append(this.state);
            sb.append(";");
        }
        if (this.zip != null && !this.zip.isEmpty()) {
            sb.append("ZIP=");
            sb.append(this.zip);
            sb.append(";");
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Indicates whether other object is equivalent to this object.
     * @param obj The other object to check for equivalence.
     * @return true if objects are equivalent, false otherwise.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        // A null argument fails instanceof and returns false.
        if (!(obj instanceof DistinguishedNameHolder)) {
            return false;
        }

        DistinguishedNameHolder rhs = (DistinguishedNameHolder) obj;

        // For each field, null and "" count as equal. Otherwise String.equals applies, so the
        // match is case-sensitive: "a" and "A" differ.
        if (this.commonName != null  && !this.commonName.isEmpty()) {
            if (!this.commonName.equals(rhs.commonName)) {
                return false;
            }
        } else if (rhs.commonName != null && !rhs.commonName.isEmpty()) {
            return false;
        }

        if (this.altName != null  && !this.altName.isEmpty()) {
            if (!this.altName.equals(rhs.altName)) {
                return false;
            }
        } else if (rhs.altName != null && !rhs.altName.isEmpty()) {
            return false;
        }

        if (this.organizationName != null && !this.organizationName.isEmpty()) {
            if (!this.organizationName.equals(rhs.organizationName)) {
                return false;
            }
        } else if (rhs.organizationName != null && !rhs.organizationName.isEmpty()) {
            return false;
        }

        if (this.organizationUnitName != null && !this.organizationUnitName.isEmpty()) {
            if (!this.organizationUnitName.equals(rhs.organizationUnitName)) {
                return false;
            }
        } else if (rhs.organizationUnitName != null && !rhs.organizationUnitName.isEmpty()) {
            return false;
        }

        if (this.country != null  && !this.country.isEmpty()) {
            if (!this.country.equals(rhs.country)) {
                return false;
            }
        } else if (rhs.country != null && !rhs.country.isEmpty()) {
            return false;
        }
        if (this.email != null  && !this.email.isEmpty()) {
            if (!this.email.equals(rhs.email)) {
                return false;
            }
        } else if (rhs.email != null && !rhs.email.isEmpty()) {
            return false;
        }
        if (this.city != null  && !this.city.isEmpty()) {
            if (!this.city.equals(rhs.city)) {
                return false;
            }
        } else if (rhs.city != null && !rhs.city.isEmpty()) {
            return false;
        }
        if (this.state != null  && !this.state.isEmpty()) {
            if (!this.state.equals(rhs.state)) {
                return false;
            }
        } else if (rhs.state != null && !rhs.state.isEmpty()) {
            return false;
        }
        if (this.zip != null  && !this.zip.isEmpty()) {
            if (!this.zip.equals(rhs.zip)) {
                return false;
            }
        } else if (rhs.zip != null && !rhs.zip.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Builder class to create the {@link DistinguishedNameHolder} instance.
     */
    public static final class Builder {
        /**
         * One mutable holder per Builder. build() copies it, so the Builder may be reused, and
         * each result keeps the values set before its own build() call.
         */
        private final DistinguishedNameHolder holder = new DistinguishedNameHolder();

        /**
         * Specifies the common name.
         * @param commonName The common name to maintain.
         * @return Reference to the {@link DistinguishedNameHolder.Builder} instance.
         */
        public Builder setCommonName(@Nullable String commonName) {
            this.holder.commonName = commonName;
            return this;
        }

        /**
         * Specifies the alternative name.
         * @param altName The alternative name to maintain.
         * @return Reference to the {@link DistinguishedNameHolder.Builder} instance.
         */
        public Builder setAltName(@Nullable String altName) {
            this.holder.altName = altName;
            return this;
        }

        /**
         * Specifies the organization name.
         * @param organizationName The organization name to maintain.
         * @return Reference to the {@link DistinguishedNameHolder.Builder} instance.
         */
        public Builder setOrganizationName(@Nullable String organizationName) {
            this.holder.organizationName = organizationName;
            return this;
        }

        /**
         * Specifies the organization unit name.
         * @param organizationUnit The organization unit name to maintain.
         * @return Reference to the {@link DistinguishedNameHolder.Builder} instance.
         */
        public Builder setOrganizationUnitName(@Nullable String organizationUnit) {
            this.holder.organizationUnitName = organizationUnit;
            return this;
        }

        /**
         * Specifies the email.
         * @param email The email to maintain.
         * @return Reference to the {@link DistinguishedNameHolder.Builder} instance.
         */
        public Builder setEmail(@Nullable String email) {
            this.holder.email = email;
            return this;
        }

        /**
         * Specifies the country.
         * @param country The country to maintain.
         * @return Reference to the {@link DistinguishedNameHolder.Builder} instance.
         */
        public Builder setCountry(@Nullable String country) {
            this.holder.country = country;
            return this;
        }

        /**
         * Specifies the city.
         * @param city The city to maintain.
         * @return Reference to the {@link DistinguishedNameHolder.Builder} instance.
         */
        public Builder setCity(@Nullable String city) {
            this.holder.city = city;
            return this;
        }

        /**
         * Specifies the state.
         * @param state The state to maintain.
         * @return Reference to the {@link DistinguishedNameHolder.Builder} instance.
         */
        public Builder setState(@Nullable String state) {
            this.holder.state = state;
            return this;
        }

        /**
         * Specifies the ZIP code.
         * @param zip The ZIP code to maintain.
         * @return Reference to the {@link DistinguishedNameHolder.Builder} instance.
         */
        public Builder setZip(@Nullable String zip) {
            this.holder.zip = zip;
            return this;
        }

        /**
         * Format an instance of {@link DistinguishedNameHolder} with specified parameters.
         * @return An instance of {@link DistinguishedNameHolder}
         */
        public @NonNull DistinguishedNameHolder build() {
            // Returns a fresh copy on every call, so two builds from one Builder are distinct,
            // equal objects.
            return new DistinguishedNameHolder(this.holder);
        }
    }
}
