/*
 * Tests PackageManagerUtils over packages installed by HostPackages: enablement depends on the
 * delegate package being present and then on neo.enabled. The listing holds only enabled packages,
 * and the manifest read yields the asset text or null.
 */
package com.amazon.neo.service.api;

import static com.amazon.neo.service.api.HostPackages.DELEGATE;
import static com.amazon.neo.service.api.HostPackages.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerUtilsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void isNeoEnabledFollowsTheDelegateThenTheMetaData() throws Exception {
    install(context, "app.on", true, null);
    // Without the delegate, even a package with neo.enabled true is expected to be reported as not
    // enabled.
    assertFalse("no delegate", PackageManagerUtils.isNeoEnabled(context, "app.on"));

    install(context, DELEGATE, null, null);
    install(context, "app.off", false, null);
    install(context, "app.plain", null, null);
    assertTrue(PackageManagerUtils.isNeoEnabled(context, "app.on"));
    assertFalse(PackageManagerUtils.isNeoEnabled(context, "app.off"));
    // A package with no meta-data counts as not enabled.
    assertFalse(PackageManagerUtils.isNeoEnabled(context, "app.plain"));
    assertFalse(PackageManagerUtils.isNeoEnabled(context, "app.unknown"));
    // A null context is expected to give false rather than throw.
    assertFalse(PackageManagerUtils.isNeoEnabled(null, "app.on"));
  }

  @Test
  public void listInstalledNeoPackageNamesNeedsTheDelegate() throws Exception {
    install(context, "app.on", true, null);
    install(context, "app.off", false, null);
    // Without the delegate, the listing is expected to be empty even though app.on is enabled.
    assertEquals(Collections.emptyList(), PackageManagerUtils.listInstalledNeoPackageNames(context));

    install(context, DELEGATE, null, null);
    // The delegate has no meta-data and app.off is disabled, so only app.on is expected.
    assertEquals(Collections.singletonList("app.on"),
        PackageManagerUtils.listInstalledNeoPackageNames(context));
  }

  @Test
  public void readNeoManifestReadsTheAssetOrNull() throws Exception {
    install(context, "app.manifest", true, "{\"observers\":[]}");
    install(context, "app.bare", true, null);
    assertEquals("{\"observers\":[]}", PackageManagerUtils.readNeoManifest(context, "app.manifest"));
    // A package without the asset, and one not installed at all, are both expected to give null.
    assertNull(PackageManagerUtils.readNeoManifest(context, "app.bare"));
    assertNull(PackageManagerUtils.readNeoManifest(context, "app.unknown"));
  }
}
