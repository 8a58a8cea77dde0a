/*
 * Thin wrapper that forwards each lookup to the PackageManager of the stored Context. Every method
 * throws NameNotFoundException when the package is not installed.
 */
package pkginfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Wrapper to Android PackageManager related APIs.
 */
public class PackageLookup {

    /**
     * Left protected so that subclasses can make other PackageManager calls.
     */
    protected final Context context;

    public PackageLookup(Context context) {
        this.context = context;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName)
            throws PackageManager.NameNotFoundException {
        // Fetches the ApplicationInfo with flags 0 and asks the PackageManager for its label. An
        // unknown package fails at that first lookup.
        return context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

}
