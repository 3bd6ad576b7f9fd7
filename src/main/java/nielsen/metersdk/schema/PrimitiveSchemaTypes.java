/*
 * Holds the fixed set of XML Schema built-in type names the loader recognises. getValue maps an
 * equal string to the shared constant instance, so callers can compare type strings with ==.
 */
package nielsen.metersdk.schema;

public class PrimitiveSchemaTypes
{
    private static final PrimitiveSchemaTypes instance = new PrimitiveSchemaTypes();

    public final String STRING = "xs:string";
    public final String ANY_URI = "xs:anyURI";
    public final String UNSIGNED_SHORT = "xs:unsignedShort";
    public final String UNSIGNED_INT = "xs:unsignedInt";
    public final String POSITIVE_INT = "xs:positiveInteger";
    public final String NON_NEGATIVE_INT = "xs:nonNegativeInteger";
    public final String INT = "xs:integer";
    public final String SHORT = "xs:short";
    public final String UNSIGNED_LONG = "xs:unsignedLong";
    public final String LONG = "xs:long";
    public final String FLOAT = "xs:float";
    public final String BOOLEAN = "xs:boolean";
    public final String DATE_TIME = "xs:dateTime";
    public final String HEX_BINARY = "xs:hexBinary";
    public final String DURATION = "xs:duration";
    /**
     * Holds every recognised constant. The order only sets the order getValue scans in.
     */
    public final String[] types = new String[]{STRING, ANY_URI, UNSIGNED_SHORT, SHORT, UNSIGNED_INT, POSITIVE_INT, NON_NEGATIVE_INT, INT, LONG, UNSIGNED_LONG, FLOAT, BOOLEAN, DATE_TIME, HEX_BINARY, DURATION};


    public PrimitiveSchemaTypes()
    {
    }

    public static PrimitiveSchemaTypes getInstance()
    {
        return instance;
    }


    /**
     * Linear scan that returns the array's own instance rather than the key, or null when nothing
     * matches. The key must not be null, since compareTo is called on it.
     */
    public String getValue(String key)
    {
        String type = null;
        int types_size = types.length;

        for (int i = 0; i < types_size; i++)
        {
            if (key.compareTo(types[i]) == 0)
            {
                type = types[i];
                break;
            }
        }

        return type;
    }
}
