package nielsen.metersdk.utilities;

public class ArrayUtil {
    private static final ArrayUtil instance = new ArrayUtil();

    public static ArrayUtil getInstance() {
        return instance;
    }

    /**
     * The name at the index where values holds value (the arrays are parallel), or the number
     * itself when values does not hold it.
     */
    public String toString(int[] values, String[] names, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return names[i];
            }
        }
        return Integer.toString(value);
    }
}
