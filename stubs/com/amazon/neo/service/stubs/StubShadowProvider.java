package com.amazon.neo.service.stubs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Robolectric calls @Resetter methods only through a ShadowProvider, found by the service loader:
 * this one resets the stand-ins after each test. The shadow itself is named in
 * robolectric.properties.
 */
public class StubShadowProvider implements ShadowProvider {
  @Override
  public void reset(ClassTracker classTracker) {
    ShadowBinderInternal.reset();
  }

  @Override
  public String[] getProvidedPackageNames() {
    return new String[0];
  }

  @Override
  public Collection<Map.Entry<String, String>> getShadows() {
    return Collections.emptyList();
  }
}
