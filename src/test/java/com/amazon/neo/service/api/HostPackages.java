/*
 * Test helper that installs a PackageInfo on Robolectric's package manager, with optional
 * neo.enabled meta-data. It also adds an optional NeoManifest.json asset, packed into a temporary
 * zip whose Resources are registered under the package name.
 */
package com.amazon.neo.service.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs packages on Robolectric's package manager, as a device would hold them.
 */
public final class HostPackages {
  public static final String DELEGATE = "com.amazon.neodelegate";

  private HostPackages() {}

  /**
   * Installs a package. A null neoEnabled leaves its meta-data out; a null manifest ships no
   * NeoManifest.json asset.
   */
  public static void install(Context context, String packageName, Boolean neoEnabled,
      String manifest) throws IOException {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    if (neoEnabled != null) {
      info.applicationInfo.metaData = new Bundle();
      info.applicationInfo.metaData.putBoolean("neo.enabled", neoEnabled);
    }
    // Installed before the manifest step, so a package with a null manifest still exists.
    shadowOf(context.getPackageManager()).installPackage(info);
    if (manifest == null) {
      return;
    }
    // The package name serves as the temp-file prefix; the file is removed when the JVM exits.
    File zip = File.createTempFile(packageName, ".zip");
    zip.deleteOnExit();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // The asset manager serves entries under assets/, so the manifest is read as the asset
      // NeoManifest.json.
      out.putNextEntry(new ZipEntry("assets/NeoManifest.json"));
      out.write(manifest.getBytes(UTF_8));
    }
    AssetManager assets = new AssetManager();
    assets.addAssetPath(zip.getPath());
    // A static map keyed by package name, so the package's resources resolve to this asset
    // manager.
    ShadowPackageManager.resources.put(packageName, new Resources(assets, null, null));
  }
}
