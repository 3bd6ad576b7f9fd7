package com.torvetia.odm.utilities;

import androidx.annotation.NonNull;

import com.torvetia.meter.ServerConfigType;
import com.torvetia.odm.BuildConfig;

/**
 * What kind of build this is: one for the production servers (released to panelists) or not, and
 * whether a package is a companion-only build.
 */
public class BuildUtil {
    @NonNull
    private static final BuildUtil instance = new BuildUtil();

    @NonNull
    private final String NCA_ID_SUFFIX = ".nca";

    public BuildUtil() {
    }

    @NonNull
    public static BuildUtil getInstance() {
        return instance;
    }

    /**
     * True for a build that talks to the production servers, the one panelists get.
     */
    public boolean isReleasableBuild() {
        return BuildConfig.serverConfigType == ServerConfigType.PROD;
    }

    /**
     * True for a test build (UAT, stage, QA or dev servers).
     */
    public boolean isNonProdBuild() {
        return !isReleasableBuild();
    }

    /**
     * Whether packageName is that of a companion-only build (an app id ending in ".nca"). The
     * app id com.torvetia.companionapp is the app that holds both the meter app and the
     * companion, and its launcher chooses between them.
     */
    public boolean isNCA(final String packageName) {
        return packageName != null && packageName.endsWith(NCA_ID_SUFFIX);
    }
}
