package com.torvetia.odm.metersdkapplication;

/**
 * The package processor after sign-in. The meter SDK's own audit meter records the installed
 * apps once collection runs, so the app only logs the change, as before sign-in.
 */
public class PostLoginPackageProcessor extends PackageProcessor {
}
