/*
 * Loads an XML Schema from a raw Android resource and builds two lookups from it: a map from
 * parameter key to schema type, and the shared list of named simple types with their inclusive
 * numeric bounds. initSchemas must run before the query methods give answers. It parses the
 * resource with DOM, and addNode then walks every descendant, sending xs:simpleType nodes to
 * addXSSimpleType and xs:element nodes to addXSElement. Known built-in types are stored as the
 * canonical strings held by PrimitiveSchemaTypes, so the type checks and the duplicate check
 * compare them with ==. isInteger, isLong and the validate methods follow an element's type into
 * SimpleTypes to reach its restriction base and bounds.
 */
package nielsen.metersdk.schema;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nielsen.metersdk.R;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.ExceptionUtil;
import nielsen.metersdk.utilities.MeterSdkNames;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MeterSdkSchema
{
    private final String TAG = "NMS:MeterSdkSchema";
    /**
     * Read once when the instance is built; it gates the verbose logging in the walk and the
     * stack-trace logs on missing attributes.
     */
    private final boolean DEBUG = FDL.DIAGNOSTIC();

    /**
     * Eager shared instance. The constructor is public, so further instances can exist. They would
     * share the SimpleTypes and PrimitiveSchemaTypes singletons but each would keep its own
     * paramToTypeMap.
     */
    private static final MeterSdkSchema instance = new MeterSdkSchema();
    private final MeterSdkNames names;
    /**
     * Matched against getNodeName, which returns the qualified name as written because the parser
     * is not namespace-aware. The schema must therefore use the "xs" prefix for these to match.
     */
    private final String XS_ELEMENT = "xs:element";
    private final String XS_SIMPLE_TYPE = "xs:simpleType";
    private final String XS_RESTRICTION = "xs:restriction";
    private final String XS_MIN_INCLUSION = "xs:minInclusive";
    private final String XS_MAX_INCLUSION = "xs:maxInclusive";
    private final String NAME = "name";
    private final String TYPE = "type";
    private final String BASE = "base";
    private final String VALUE = "value";
    private final String INIT_TDCP_SCHEMA = "initSchema";
    private final String INIT_TDCP_EXTENDED_SCHEMA = "initExtendedSchema";
    private final String ADD_XS_SIMPLET_TYPE = "addXSSimpleType";
    private final String ADD_NODE_SIZE = "addNode - size: ";
    private final String ADD_NODE_NAME = "addNode - name: ";
    private final String FOUND_KEY = "Found key: ";
    private final String ADD_XS_ELEMENT = "addXSElement";
    private final String GET_PRIMITIVE_TYPE = "getPrimitiveType";
    private final String FOUND_ATTRIBUTE_WITH_NAME = " - Found attribute with name: ";
    private final String WITH_VALUE = " with value: ";
    private final String SIMPLE_TYPE_ALREADY_EXISTS = "SimpleType already exists: ";
    private final String GET_PRIMITIVE_TYPE_NO_BASE_ATTRIBUTE = "getPrimitiveType - did not have a base attribute with a primitive type";
    private final String GET_MIN_MAX2 = "getMinMax2";
    private final String GET_MIN_MAX2_FOUND = "getMinMax2 - Found ";
    private final String GET_VALUE_FOR_VALUE_KEY_AS_NUMBER = "getValueForValueKeyAsNumber - primitiveType: ";
    private final String GET_VALUE_FOR_VALUE_KEY_AS_NUMBER_DID_NOT_HAVE_VALUE_ATTRIBUTE = "getValueForValueKeyAsNumber - did not have a value attribute with a value as a Number";
    private final String IS_INTEGER = "isInteger - type: ";
    private final String IS_INTEGER_NAME_WITHOUT_TYPE = "isInteger - name without type: ";
    private final String IS_LONG = "isLong - type: ";
    private final String IS_LONG_NAME_WITHOUT_TYPE = "isLong - name without type: ";
    private final String INVALID = "Invalid: ";
    private final String NO_KEY_FOR = "No Known key for: ";
    private final String FOUND_DUPLICATE = "Found duplicate with different type: ";
    private final String FOUND_UNKNOWN_OR_NAMED_TYPE = "Found unknown or Simple/Complex type value: ";
    private final String ADDING_PARAM_WITH_TYPE = "Adding param with type: ";
    private final String FOUND_SIMPLE_TYPE_WITHOUT_TYPE = "Found simpleType without type: ";
    private final String EQUAL = " = ";
    private final String INITIALIZING = "initSchemas - Initializing";
    private final String ALREADY_INITIALIZED = "initSchemas - Already Initialized size: ";

    private final SimpleTypes simpleTypes;
    private final PrimitiveSchemaTypes primitiveTypes;
    /**
     * Maps the key returned by names.getValue to either a canonical built-in type string or, for a
     * named type, the raw type attribute text. The first registration of a key wins.
     */
    private final Map<String, String> paramToTypeMap;

    /**
     * Set only after a load finishes without an exception.
     */
    private boolean initialized = false;

    public MeterSdkSchema()
    {
        names = MeterSdkNames.getInstance();
        simpleTypes = SimpleTypes.getInstance();
        primitiveTypes = PrimitiveSchemaTypes.getInstance();
        paramToTypeMap = new HashMap<>();
    }

    public static MeterSdkSchema getInstance()
    {
        return instance;
    }

    /**
     * Loads the schema once per instance. Any exception from reading, parsing or walking is logged
     * and swallowed. Because initialized is set only after initMinimalSchema returns, a failed
     * load leaves it false and the next call tries again. Entries added before the failure stay in
     * the map and the simple-type list.
     */
    public void initSchemas(Context context)
    {
        try
        {
            if (!initialized)
            {
                FDL.d(TAG, INITIALIZING);

                // Scratch buffer passed down the whole walk for building log lines. Each user
                // clears it before appending.
                StringBuilder processName = new StringBuilder();

                initMinimalSchema(context, processName);
                initialized = true;
            } else
            {
                FDL.d(TAG, ALREADY_INITIALIZED + paramToTypeMap.size());
            }
        } catch (Exception e)
        {
            FDL.e(TAG, ExceptionUtil.getInstance().EXCEPTION, e);
        }
    }

    private void initMinimalSchema(Context context, StringBuilder processName) throws Exception
    {
        FDL.d(TAG, "initSchema");
        // The stream is closed in the finally block even when parsing or the walk throws.
        InputStream myInput = context.getResources().openRawResource(R.raw.tdcp_minimal_schema);

        try
        {
            Document document = getDocument(myInput);

            addNode(document, processName);
        } finally
        {
            myInput.close();
        }
    }

    /**
     * Returns null after logging when the builder cannot be created or the input cannot be parsed.
     * addNode then throws a NullPointerException on the null document, which initSchemas catches.
     */
    private Document getDocument(InputStream inputStream)
    {
        Document document = null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(inputStream);
        } catch (Exception e)
        {
            FDL.e(TAG, ExceptionUtil.getInstance().EXCEPTION, e);
        }

        return document;
    }

    /**
     * Depth-first, pre-order walk over all descendants, so simple types and elements are
     * registered in document order at any depth. Nodes without children, such as text, end the
     * recursion.
     */
    private void addNode(Node node, StringBuilder processName) throws Exception
    {
        NodeList list = node.getChildNodes();
        int size = list.getLength();

        if (DEBUG)
        {
            FDL.d(TAG, ADD_NODE_SIZE + size);
        }

        Node kid;
        String name;
        for (int i = 0; i < size; i++)
        {
            kid = list.item(i);
            name = kid.getNodeName();

            if (DEBUG)
            {
                FDL.d(TAG, ADD_NODE_NAME + name);
            }

            if (name != null)
            {
                if (name.compareTo(XS_SIMPLE_TYPE) == 0)
                {
                    addXSSimpleType(kid, processName);
                } else if (name.compareTo(XS_ELEMENT) == 0)
                {
                    addXSElement(kid, processName);
                }
            }

            // Descends into nodes it has just handled as well, so an xs:element nested inside
            // another element's complex type is also registered.
            addNode(kid, processName);
        }
    }

    /**
     * Only the name attribute triggers work. The base type comes from the first xs:restriction
     * child, and the bounds from that same restriction. A base outside the known set gives a null
     * type and null bounds. A repeated name only logs a warning and is still appended, and lookups
     * then return the earlier entry.
     */
    public void addXSSimpleType(Node xsSimpleTypeNode, StringBuilder processName) throws Exception
    {
        if (DEBUG)
        {
            FDL.d(TAG, ADD_XS_SIMPLET_TYPE);
        }

        NamedNodeMap simpleTypeMap = xsSimpleTypeNode.getAttributes();

        if (simpleTypeMap != null)
        {
            int attributesLength = simpleTypeMap.getLength();
            String key = null;
            String value = null;
            Node attribute;
            String attributeName;
            String attributeValue;
            Number[] minMax = null;
            String primitive = null;
            //print out the attributes
            for (int j = 0; j < attributesLength; j++)
            {
                attribute = simpleTypeMap.item(j);

                attributeName = attribute.getNodeName();
                attributeValue = attribute.getNodeValue();

                if (attributeName != null)
                {
                    if (DEBUG)
                    {
                        processName.delete(0, processName.length());
                        processName.append(ADD_XS_SIMPLET_TYPE);
                        processName.append(FOUND_ATTRIBUTE_WITH_NAME);
                        processName.append(attributeName);
                        processName.append(WITH_VALUE);
                        processName.append(attributeValue);
                        FDL.d(TAG, processName.toString());
                    }

                    if (attributeName.compareTo(NAME) == 0)
                    {
                        key = attributeValue;
                        primitive = getType(xsSimpleTypeNode, processName);
                        if (primitive != null)
                        {
                            value = primitiveTypes.getValue(primitive);
                            minMax = getMinMax(value, xsSimpleTypeNode, processName);

                            // Identity works here because getValue returns the constant instance
                            // from PrimitiveSchemaTypes, not the parser's string.
                            if (value == primitiveTypes.STRING)
                            {
                                // Ends the attribute loop, so string-based simple types are never
                                // registered. An element typed with one then makes isInteger and
                                // isLong log a warning and return false.
                                break;
                            } else
                            {
                                SimpleType simpleType = simpleTypes.getSimpleType(key);

                                if (simpleType != null)
                                {
                                    FDL.w(TAG, SIMPLE_TYPE_ALREADY_EXISTS + key);
                                }

                                // Example: name "volume" with restriction base "xs:unsignedShort",
                                // minInclusive 0 and maxInclusive 100 gives SimpleType("volume",
                                // "xs:unsignedShort", [0, 100]) with Integer bounds.
                                simpleType = new SimpleType(key, value, minMax);
                                simpleTypes.add(simpleType);

                                if (DEBUG)
                                {
                                    FDL.d(TAG, FOUND_KEY + key);
                                }
                            }
                        } else
                        {
                            if (DEBUG)
                            {
                                FDL.d(TAG, FOUND_SIMPLE_TYPE_WITHOUT_TYPE + key);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the name and type over all attributes before acting, so attribute order does not
     * matter. The name is mapped through names.getValue, and when that gives null the element is
     * skipped with a debug log. An element with no type attribute is skipped silently.
     */
    private void addXSElement(Node xsNode, StringBuilder processName)
    {
        if (DEBUG)
        {
            FDL.d(TAG, ADD_XS_ELEMENT);
        }

        NamedNodeMap simpleTypeMap = xsNode.getAttributes();

        if (simpleTypeMap != null)
        {
            int attributesLength = simpleTypeMap.getLength();
            String key = null;
            String value = null;
            String name = null;
            Node attribute;
            String attributeName;
            String attributeValue;
            //print out the attributes
            for (int j = 0; j < attributesLength; j++)
            {
                attribute = simpleTypeMap.item(j);

                attributeName = attribute.getNodeName();
                attributeValue = attribute.getNodeValue();

                if (attributeName != null)
                {
                    if (DEBUG)
                    {
                        processName.delete(0, processName.length());
                        processName.append(ADD_XS_ELEMENT);
                        processName.append(FOUND_ATTRIBUTE_WITH_NAME);
                        processName.append(attributeName);
                        processName.append(WITH_VALUE);
                        processName.append(attributeValue);
                        FDL.d(TAG, processName.toString());
                    }

                    if (attributeName.compareTo(NAME) == 0)
                    {
                        name = attributeValue;
                        key = names.getValue(attributeValue);

                        if (DEBUG)
                        {
                            FDL.d(TAG, FOUND_KEY + key);
                        }
                    } else if (attributeName.compareTo(TYPE) == 0)
                    {
                        if (attributeValue != null)
                        {
                            value = primitiveTypes.getValue(attributeValue);
                            if (value == null)
                            {
                                FDL.d(TAG, FOUND_UNKNOWN_OR_NAMED_TYPE + attributeValue);
                                // Keeps the raw type text, such as a named simple type. isInteger
                                // and isLong later look that text up in SimpleTypes by name.
                                value = attributeValue;
                            }
                        }
                    }
                }
            }

            if (value != null)
            {
                if (key != null)
                {
                    // Only the first type seen for a key is stored. Later elements with the same
                    // key never replace it.
                    if (!paramToTypeMap.containsKey(key))
                    {
                        processName.delete(0, processName.length());
                        processName.append(ADDING_PARAM_WITH_TYPE);
                        processName.append(key);
                        processName.append(EQUAL);
                        processName.append(value);
                        FDL.d(TAG, processName.toString());

                        paramToTypeMap.put(key, value);
                    } else
                    {
                        String currentValue = getTypeForName(key);
                        // Compares by identity, which matches the canonical built-in instances.
                        // Either way the stored type is kept and only a warning is logged.
                        if (value != currentValue)
                        {
                            processName.delete(0, processName.length());
                            processName.append(FOUND_DUPLICATE);
                            processName.append(key);
                            processName.append(EQUAL);
                            processName.append(value);
                            processName.append(EQUAL);
                            processName.append(currentValue);
                            FDL.w(TAG, processName.toString());
                        }
                    }
                } else
                {
                    if (DEBUG)
                    {
                        FDL.d(TAG, NO_KEY_FOR + name);
                    }
                }
            }
        }
    }

    /**
     * Looks only at direct children and stops at the first xs:restriction. It returns null when
     * there is none, for example when the restriction is nested deeper.
     */
    private final String getType(Node xsSimpleTypeNode, StringBuilder processName)
    {
        NodeList children;
        Node node;
        String result = null;
        String name;

        children = xsSimpleTypeNode.getChildNodes();

        int size = children.getLength();
        for (int i = 0; i < size; i++)
        {
            node = children.item(i);
            name = node.getNodeName();

            if (name != null)
            {
                if (name.compareTo(XS_RESTRICTION) == 0)
                {
                    result = getPrimitiveType(node, processName);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the raw text of the first base attribute, such as "xs:unsignedShort", or null if
     * there is none. In debug mode a fresh Exception is logged only to capture the stack trace.
     */
    private final String getPrimitiveType(Node node, StringBuilder processName)
    {
        Node attribute;
        String attributeName;
        String attributeValue;
        String key = null;
        NamedNodeMap simpleTypeMap = node.getAttributes();

        if (simpleTypeMap != null)
        {
            int attributesLength = simpleTypeMap.getLength();
            //print out the attributes
            for (int i = 0; i < attributesLength; i++)
            {
                attribute = simpleTypeMap.item(i);

                attributeName = attribute.getNodeName();
                attributeValue = attribute.getNodeValue();

                if (attributeName != null)
                {
                    if (DEBUG)
                    {
                        processName.delete(0, processName.length());
                        processName.append(GET_PRIMITIVE_TYPE);
                        processName.append(FOUND_ATTRIBUTE_WITH_NAME);
                        processName.append(attributeName);
                        processName.append(WITH_VALUE);
                        processName.append(attributeValue);
                        FDL.d(TAG, processName.toString());
                    }

                    if (attributeName.compareTo(BASE) == 0)
                    {
                        key = attributeValue;
                        break;
                    }
                }
            }
        }

        if (key == null)
        {
            if (DEBUG)
            {
                Exception exception = new Exception();
                FDL.e(TAG, GET_PRIMITIVE_TYPE_NO_BASE_ATTRIBUTE, exception);
            }
        }

        return key;
    }

    /**
     * Finds the same first xs:restriction that getType used. It is called only after getType found
     * one, so in practice it returns a two-element array.
     */
    private final Number[] getMinMax(String primitiveType, Node xsSimpleTypeNode, StringBuilder processName)
    {
        NodeList children;
        Node node;
        Number[] result = null;
        String name;

        children = xsSimpleTypeNode.getChildNodes();

        int size = children.getLength();
        for (int i = 0; i < size; i++)
        {
            node = children.item(i);
            name = node.getNodeName();

            if (name != null)
            {
                if (name.compareTo(XS_RESTRICTION) == 0)
                {
                    result = getMinMax2(primitiveType, node, processName);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Index 0 holds minInclusive and index 1 holds maxInclusive. A missing facet leaves null, and
     * a repeated facet keeps the last value. Other facets are ignored.
     */
    private final Number[] getMinMax2(String primitiveType, Node node, StringBuilder processName)
    {
        if (DEBUG)
        {
            FDL.d(TAG, GET_MIN_MAX2);
        }

        Number[] result = new Number[2];
        NodeList children = node.getChildNodes();
        int size = children.getLength();
        String name;
        Node restriction;

        for (int i = 0; i < size; i++)
        {
            restriction = children.item(i);
            name = restriction.getNodeName();

            if (name != null)
            {
                if (name.compareTo(XS_MIN_INCLUSION) == 0)
                {
                    if (DEBUG)
                    {
                        FDL.d(TAG, GET_MIN_MAX2_FOUND + XS_MIN_INCLUSION);
                    }

                    result[0] = getValueForValueKeyAsNumber(primitiveType, restriction, processName);
                } else if (name.compareTo(XS_MAX_INCLUSION) == 0)
                {
                    if (DEBUG)
                    {
                        FDL.d(TAG, GET_MIN_MAX2_FOUND + XS_MAX_INCLUSION);
                    }

                    result[1] = getValueForValueKeyAsNumber(primitiveType, restriction, processName);
                }
            }
        }

        return result;
    }

    /**
     * Parses the value attribute as an Integer for the int-family types and as a Long for xs:long.
     * Any other type, including null, xs:float and xs:unsignedLong, gives null. Text that is not
     * numeric or falls outside int range, such as "4294967295", throws NumberFormatException. That
     * exception ends the whole walk and is logged by initSchemas.
     */
    private Number getValueForValueKeyAsNumber(String primitiveType, Node restriction, StringBuilder processName)
    {
        if (DEBUG)
        {
            FDL.d(TAG, GET_VALUE_FOR_VALUE_KEY_AS_NUMBER + primitiveType);
        }

        Node attribute;
        String attributeName;
        String attributeValue;
        Number result = null;
        NamedNodeMap simpleTypeMap = restriction.getAttributes();

        if (simpleTypeMap != null)
        {
            int attributesLength = simpleTypeMap.getLength();
            //print out the attributes
            for (int i = 0; i < attributesLength; i++)
            {
                attribute = simpleTypeMap.item(i);

                attributeName = attribute.getNodeName();
                attributeValue = attribute.getNodeValue();

                if (attributeName != null)
                {
                    if (DEBUG)
                    {
                        processName.delete(0, processName.length());
                        processName.append(GET_VALUE_FOR_VALUE_KEY_AS_NUMBER);
                        processName.append(primitiveType);
                        processName.append(FOUND_ATTRIBUTE_WITH_NAME);
                        processName.append(attributeName);
                        processName.append(WITH_VALUE);
                        processName.append(attributeValue);
                        FDL.d(TAG, processName.toString());
                    }

                    if (attributeName.compareTo(VALUE) == 0)
                    {
                        if (isIntegerType(primitiveType))
                        {
                            result = Integer.valueOf(attributeValue);
                            break;
                        } else if (isLongType(primitiveType))
                        {
                            result = Long.valueOf(attributeValue);
                            break;
                        }
                    }
                }
            }
        }

        if (result == null)
        {
            if (DEBUG)
            {
                Exception exception = new Exception();
                FDL.e(TAG, GET_VALUE_FOR_VALUE_KEY_AS_NUMBER_DID_NOT_HAVE_VALUE_ATTRIBUTE, exception);
            }
        }

        return result;
    }

    /**
     * Checks only the parameter's direct type against the canonical constant. A parameter typed by
     * a named simple type, or one not registered, gives false.
     */
    public boolean isBoolean(String name)
    {
        String type = getTypeForName(name);

        return type == primitiveTypes.BOOLEAN;
    }

    public boolean isString(String name)
    {
        String type = getTypeForName(name);

        return type == primitiveTypes.STRING;
    }

    /**
     * Identity checks, so only canonical strings from PrimitiveSchemaTypes match. For example,
     * "xs:short" from getValue gives true. xs:long and xs:unsignedLong are not counted here.
     */
    public boolean isIntegerType(String type)
    {
        boolean result = false;

        if (type == primitiveTypes.INT ||
            type == primitiveTypes.NON_NEGATIVE_INT ||
            type == primitiveTypes.POSITIVE_INT ||
            type == primitiveTypes.UNSIGNED_INT ||
            type == primitiveTypes.UNSIGNED_SHORT ||
            type == primitiveTypes.SHORT)
        {
            result = true;
        }

        return result;
    }

    /**
     * Two steps. First the parameter's own type is checked, then that type is treated as a
     * simple-type name and its base is checked. Example: element "level" typed "volume", whose
     * base is xs:unsignedShort, gives true. An unregistered parameter gives a null type, so no
     * simple type is found, a warning is logged and the result is false.
     */
    public boolean isInteger(String name)
    {
        String type = getTypeForName(name);

        boolean result = isIntegerType(type);

        if (result == false)
        {
            SimpleType simpleType = simpleTypes.getSimpleType(type);

            if (simpleType != null)
            {
                result = isIntegerType(simpleType.getType());
            } else
            {
                FDL.w(TAG, IS_INTEGER_NAME_WITHOUT_TYPE + name);

                if (DEBUG)
                {
                    FDL.d(TAG, IS_INTEGER + type);
                }
            }
        }

        return result;
    }

    /**
     * Only xs:long counts; xs:unsignedLong does not.
     */
    public boolean isLongType(String type)
    {
        return type == primitiveTypes.LONG;
    }

    /**
     * Same two-step lookup as isInteger, checking for xs:long instead.
     */
    public boolean isLong(String name)
    {
        String type = getTypeForName(name);

        boolean result = isLongType(type);

        if (result == false)
        {
            SimpleType simpleType = simpleTypes.getSimpleType(type);

            if (simpleType != null)
            {
                result = isLongType(simpleType.getType());
            } else
            {
                FDL.w(TAG, IS_LONG_NAME_WITHOUT_TYPE + name);

                if (DEBUG)
                {
                    FDL.d(TAG, IS_LONG + type);
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a parameter never registered, or before initSchemas has loaded the schema.
     */
    public String getTypeForName(String name)
    {
        return paramToTypeMap.get(name);
    }

    /**
     * Requires the parameter's type to name a registered simple type whose two bounds are both
     * Integer. Otherwise the lookup or cast throws instead of returning false. Both bounds must
     * equal the arguments exactly; this is not a range check. With bounds [0, 100], (0, 100) gives
     * true and (0, 99) gives false.
     */
    public boolean validateInt(String param, int min, int max)
    {
        boolean result = false;

        String value = paramToTypeMap.get(param);
        SimpleType simpleType = simpleTypes.getSimpleType(value);

        if (((Integer) simpleType.getMin()).intValue() == min && ((Integer) simpleType.getMax()).intValue() == max)
        {
            result = true;
        } else
        {
            if (DEBUG)
            {
                Exception exception = new Exception(INVALID + param);
                FDL.e(TAG, ExceptionUtil.getInstance().EXCEPTION, exception);
            }
        }

        return result;
    }

    /**
     * Same exact-bounds check as validateInt, but the stored bounds must be Long, which only
     * xs:long-based simple types produce.
     */
    public boolean validateLong(String param, long min, long max)
    {
        boolean result = false;

        String value = paramToTypeMap.get(param);
        SimpleType simpleType = simpleTypes.getSimpleType(value);

        if (((Long) simpleType.getMin()).longValue() == min && ((Long) simpleType.getMax()).longValue() == max)
        {

            result = true;
        } else
        {
            if (DEBUG)
            {
                Exception exception = new Exception(INVALID + param);
                FDL.e(TAG, ExceptionUtil.getInstance().EXCEPTION, exception);
            }
        }

        return result;
    }
}
