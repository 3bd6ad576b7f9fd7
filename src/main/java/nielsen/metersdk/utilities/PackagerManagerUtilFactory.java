/*
 * Process-wide singleton that eagerly creates one PackageManagerUtilBase. get returns that same
 * base instance every time, never the no-installed variant.
 */
package nielsen.metersdk.utilities;

public class PackagerManagerUtilFactory {
    private static final PackagerManagerUtilFactory instance = new PackagerManagerUtilFactory();

    public static PackagerManagerUtilFactory getInstance() {
        return instance;
    }

    private final PackageManagerUtilBase packageManagerUtilBase =
            new PackageManagerUtilBase();

    private PackagerManagerUtilFactory() {

    }

    public final PackageManagerUtilBase get() {
        return packageManagerUtilBase;
    }
}
