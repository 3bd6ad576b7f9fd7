/*
 * Immutable record of one named schema simple type: its name, its base type string and an
 * inclusive min/max pair, as read from the type's restriction.
 */
package nielsen.metersdk.schema;

public class SimpleType
{
    private final String name;
    private final String type;
    /**
     * Index 0 is the minimum and index 1 the maximum. Either may be null, an Integer or a Long
     * depending on the base type. The array is stored as given, not copied.
     */
    private final Number[] minMaxArray;

    // for toString
    private static final String NAME = "name: ";
    private static final String TYPE = " type: ";
    private static final String MIN_MAX = " min/max: ";
    private static final String SEP = " / ";


    public SimpleType(String name, String type, Number[] minMaxArray)
    {
        this.name = name;
        this.type = type;
        this.minMaxArray = minMaxArray;
    }


    public String getName()
    {
        return name;
    }


    public String getType()
    {
        return type;
    }


    public Number getMin()
    {
        return minMaxArray[0];
    }


    public Number getMax()
    {
        return minMaxArray[1];
    }


    @Override
    public String toString()
    {
        return NAME + name + TYPE + type + MIN_MAX + minMaxArray[0] + SEP + minMaxArray[1];
    }
}
