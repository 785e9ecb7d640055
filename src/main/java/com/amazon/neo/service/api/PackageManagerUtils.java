/*
 * Answers Neo-related questions about installed packages through PackageManager. isNeoEnabled and
 * listInstalledNeoPackageNames both first require the delegate package to be installed, and a
 * package then counts as Neo-enabled only when its application meta-data holds a true boolean
 * under the neo.enabled key. readNeoManifest separately returns a package's NeoManifest.json asset
 * as a UTF-8 string, or null when it cannot be read.
 */
package com.amazon.neo.service.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains APIs which fetch package information from the
 * android.content.pm.PackageManager.
 */
public class PackageManagerUtils {

  private static final String TAG = "PackageManagerUtils";
  private static final boolean DEBUG = false;
  private static final String META_DATA_NEO_ENABLED_KEY = "neo.enabled";

  /**
   * Returns true if the given package name supports Neo.
   */
  public static boolean isNeoEnabled(Context context, String packageName) {
    if (context == null) {
      Log.e(TAG, "Failed to get the context to retrieve the package manager");
      return false;
    }
    // Without the delegate installed, every package reports false, even one that sets the flag.
    if (!isNeoPresent(context)) {
      return false;
    }

    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo = null;
    try {
      // GET_META_DATA is required so that applicationInfo.metaData is filled in; without it the
      // bundle is null and the check returns false.
      packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException ex) {
      Log.e(TAG, "The package name: " + packageName + " is not found");
      return false;
    }

    return isNeoEnabledInManifest(packageInfo);
  }

  private static boolean isNeoEnabledInManifest(PackageInfo packageInfo) {
    Bundle bundle = packageInfo.applicationInfo.metaData;

    if (bundle == null) {
      return false;
    }

    // The flag must be a boolean; an absent key or a value of another type gives the default
    // false.
    return bundle.getBoolean(META_DATA_NEO_ENABLED_KEY, /*defaultValue=*/false);
  }

  /**
   * Determines if the Neo Delegate apk is present on device.
   */
  private static boolean isNeoPresent(Context context) {
    if (context == null) {
      return false;
    }

    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo = null;
    try {
      packageInfo = pm.getPackageInfo("com.amazon.neodelegate",
          PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException ex) {
      Log.e(TAG, "NeoDelegate package was not found.");
    }

    return packageInfo != null;
  }

  public static List<String> listInstalledNeoPackageNames(Context context) {
    // isNeoPresent returns false for a null context, so this then returns an empty list instead of
    // throwing.
    if (!isNeoPresent(context)) {
      return new ArrayList<>();
    }

    List<String> packageNames = new ArrayList<>();
    PackageManager pm = context.getPackageManager();
    List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
    for (PackageInfo packageInfo : packages) {
      if (isNeoEnabledInManifest(packageInfo)) {
        packageNames.add(packageInfo.packageName);
      }
    }
    return packageNames;
  }

  public static String readNeoManifest(Context context, String packageName) {
    AssetManager manager = null;
    try {
      PackageManager pm = context.getPackageManager();
      // Loads the other package's resources so that the asset is opened from that package rather
      // than from the caller.
      Resources res = pm.getResourcesForApplication(packageName);
      manager = res.getAssets();
    } catch (PackageManager.NameNotFoundException ex) {
      Log.e(TAG, "Failed read NeoManifest.json for " + packageName, ex);
      return null;
    }

    if (manager == null) {
      return null;
    }

    // Retrieve the manifest from the Asset Manager.
    String manifest = "";
    try (InputStream is = manager.open("NeoManifest.json")) {
      // The buffer is sized from available() and filled by one read, then decoded as UTF-8.
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      manifest = new String(buffer, StandardCharsets.UTF_8);
    } catch (FileNotFoundException ex) {
      // Packages without a manifest are silently skipped.
      return null;
    } catch (IOException ex) {
      // Other read errors are logged and, like a missing asset, yield null, which
      // isObserverAvailable treats as no observer.
      Log.e(TAG, "Failed read NeoManifest.json for " + packageName, ex);
      return null;
    }
    return manifest;
  }
}
