package nielsen.metersdk.utilities;

/**
 * A reusable text buffer.
 */
public class ChimeraStringBuilder {
    private final StringBuilder builder = new StringBuilder();

    public ChimeraStringBuilder clear() {
        builder.setLength(0);
        return this;
    }

    public ChimeraStringBuilder append(String str) {
        builder.append(str);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
