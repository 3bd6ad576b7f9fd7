/*
 * Package-manager helper variant that reports no installed packages or applications. Both
 * overloads of each enumeration method end in the inherited empty lists, with the one-argument
 * forms delegating with flags 0. Every other lookup, such as labels, icons and uid names, is
 * inherited from the base class unchanged.
 */
package nielsen.metersdk.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;

public class NoInstalledPackageManagerUtil extends PackageManagerUtilBase {


    @Override
    public List<PackageInfo> getInstalledPackageInfoList(Context context) {
        return getInstalledPackageInfoList(context, 0);
    }

    @Override
    public List<PackageInfo> getInstalledPackageInfoList(Context context, int flags) {
        return EMPTY_PACKAGE_INFO_LIST;
    }

    @Override
    public List<ApplicationInfo> getInstalledApplications(Context context) {
        return getInstalledApplications(context, 0);
    }

    @Override
    public List<ApplicationInfo> getInstalledApplications(Context context, int flags) {
        return EMPTY_APPLICATION_INFO_LIST;
    }

}
