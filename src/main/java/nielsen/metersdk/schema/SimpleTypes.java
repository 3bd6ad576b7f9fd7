/*
 * Shared, ordered registry of the SimpleType entries built by the schema loader and searched by
 * name.
 */
package nielsen.metersdk.schema;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.fdl.FDL;

public class SimpleTypes
{
    private final String TAG = "NMS:SimpleTypes";
    private static final SimpleTypes instance = new SimpleTypes();
    private final String ADD = "add: ";

    /**
     * Keeps insertion order and allows several entries with the same name.
     */
    public final List<SimpleType> simpleTypeList;


    public SimpleTypes()
    {
        simpleTypeList = new ArrayList<>();
    }

    public static SimpleTypes getInstance()
    {
        return instance;
    }


    public void add(SimpleType simpleType)
    {
        FDL.d(TAG, ADD + simpleType);
        simpleTypeList.add(simpleType);
    }

    /**
     * Linear scan that returns the first entry whose name equals the argument exactly. It returns
     * null for a null argument or no match; the reset on each mismatch keeps the last entry
     * checked from being returned.
     */
    public SimpleType getSimpleType(String type)
    {
        SimpleType simpleType = null;

        if (type != null)
        {
            int size = simpleTypeList.size();

            for (int i = 0; i < size; i++)
            {
                simpleType = simpleTypeList.get(i);

                if (type.compareTo(simpleType.getName()) == 0)
                {
                    break;
                }
                else
                {
                    simpleType = null;
                }
            }
        }

        return simpleType;
    }
}
