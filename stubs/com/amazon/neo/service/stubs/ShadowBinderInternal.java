package com.amazon.neo.service.stubs;

import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the platform's binder context object, which Robolectric leaves null: a Robolectric
 * shadow of com.android.internal.os.BinderInternal, registered with shadows= in
 * robolectric.properties, whose getContextObject() answers the stand-in service manager. The
 * library's own reflective lookup reaches it. Each test starts with a new one.
 */
@Implements(className = "com.android.internal.os.BinderInternal", isInAndroidSdk = false)
public class ShadowBinderInternal {
  private static StubServiceManager serviceManager;

  @Implementation
  protected static IBinder getContextObject() {
    return serviceManager();
  }

  /**
   * The stand-in service manager that the context object answers.
   */
  public static synchronized StubServiceManager serviceManager() {
    if (serviceManager == null) {
      serviceManager = new StubServiceManager();
    }
    return serviceManager;
  }

  @Resetter
  public static synchronized void reset() {
    serviceManager = null;
  }
}
