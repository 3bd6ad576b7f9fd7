/*
 * Reuses FileProvider unchanged as a class in this package.
 */
package com.torvetia.odm.metersdkapplication;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
