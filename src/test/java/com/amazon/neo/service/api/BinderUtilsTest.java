/*
 * Tests BinderUtils against the stub service manager and coordinator that ShadowBinderInternal
 * supplies, with fresh ones for each test. Recorder callbacks keep the last answer, and
 * PRIVILEGED_GETS runs the same checks over both privileged gets. The replying binders, which
 * return a fixed transaction result, stand in for a service manager or coordinator that fails.
 * withContextObject injects a chosen context object through the Builder, and answer plays the
 * coordinator's one-way reply on an ack binder.
 */
package com.amazon.neo.service.api;

import static com.amazon.neo.service.api.BinderUtils.NEO_SERVICE_COORDINATOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;

import com.amazon.neo.service.stubs.ShadowBinderInternal;
import com.amazon.neo.service.stubs.StubServiceManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BinderUtilsTest {
  /**
   * Passed as the user id; the stub coordinator reads and ignores it.
   */
  private static final int USER = 10;

  private final BinderUtils binderUtils = new BinderUtils();
  /**
   * The same instance the library reaches, since serviceManager() creates one lazily and keeps it
   * until the reset after the test.
   */
  private final StubServiceManager serviceManager = ShadowBinderInternal.serviceManager();
  private final Binder service = new Binder();

  /** Keeps the last answer that the library gave. */
  private static class Recorder extends ServiceCallback {
    /**
     * Stays null until an answer arrives, so assertNull means the request is still pending.
     */
    String result;
    IBinder service;

    @Override
    public void onServiceConnected(String serviceName, IBinder service) {
      this.result = "connected " + serviceName;
      this.service = service;
    }

    @Override
    public void onServiceFailed(String serviceName, String reason) {
      this.result = "failed " + serviceName + ": " + reason;
    }
  }

  /** The privileged get and the get as a user, each with its own request and ack. */
  private interface Get {
    void get(BinderUtils binderUtils, String name, ServiceCallback callback);
  }

  private static final Get[] PRIVILEGED_GETS = {
      BinderUtils::getPrivilegedService,
      (binderUtils, name, callback) -> binderUtils.getPrivilegedServiceAsUser(name, callback, USER),
  };

  /**
   * With handled false, transact reports failure; with handled true, the reply holds only the
   * given int, for example replying(true, 1) gives status 1 and no binder.
   */
  private static IBinder replying(boolean handled, int status) {
    return new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        reply.writeInt(status);
        return handled;
      }
    };
  }

  /**
   * A null contextObject lets a test check the behaviour when no context object is available.
   */
  private static BinderUtils withContextObject(IBinder contextObject) {
    return new BinderUtils.Builder().withBinderInternal(new BinderInternal() {
      @Override
      public IBinder getGlobalContextObject() {
        return contextObject;
      }
    }).build();
  }

  /**
   * Writes a status and then a reason, and sends them one-way with no reply parcel, as the
   * coordinator would answer a pending request.
   */
  private static void answer(Binder ack, int status, String reason) throws Exception {
    Parcel data = Parcel.obtain();
    data.writeInt(status);
    data.writeString(reason);
    ack.transact(Binder.FIRST_CALL_TRANSACTION, data, null, Binder.FLAG_ONEWAY);
    data.recycle();
  }

  /**
   * "svc" is never registered here, so each get is expected to fail at once with the given reason.
   */
  private static void assertEachGetFails(BinderUtils binderUtils, String reason) {
    for (Get get : PRIVILEGED_GETS) {
      Recorder callback = new Recorder();
      get.get(binderUtils, "svc", callback);
      assertEquals("failed svc: " + reason, callback.result);
    }
  }

  @Test
  public void findsBothCoordinatorsThroughTheServiceManager() {
    // Both lookups give the same object because the stub service manager holds the coordinator
    // under both names.
    assertSame(serviceManager.coordinator, binderUtils.getServiceCoordinator());
    assertSame(serviceManager.coordinator, binderUtils.getPublicServiceCoordinator());
  }

  @Test
  public void registeredServiceConnectsAtOnce() {
    assertTrue(binderUtils.registerService("svc", service, new Binder()));

    Recorder privileged = new Recorder();
    binderUtils.getPrivilegedService("svc", privileged);
    Recorder deprecated = new Recorder();
    binderUtils.getService("svc", deprecated);
    Recorder publicCallback = new Recorder();
    binderUtils.getPublicService("svc", publicCallback);
    Recorder asUser = new Recorder();
    binderUtils.getPrivilegedServiceAsUser("svc", asUser, USER);

    for (Recorder callback : new Recorder[] {privileged, deprecated, publicCallback, asUser}) {
      assertEquals("connected svc", callback.result);
      assertSame(service, callback.service);
      // An immediate answer is expected to leave no ack waiting.
      assertTrue(callback.mPendingRequests.isEmpty());
    }
  }

  @Test
  public void pendingGetConnectsWhenTheServiceIsAdded() {
    for (Get get : PRIVILEGED_GETS) {
      Recorder callback = new Recorder();
      get.get(binderUtils, "late", callback);
      assertNull(callback.result);
      // The stub coordinator stored this request's ack, so exactly one request waits.
      assertEquals(1, callback.mPendingRequests.size());

      binderUtils.registerService("late", service, new Binder());
      assertEquals("connected late", callback.result);
      assertSame(service, callback.service);
      assertTrue(callback.mPendingRequests.isEmpty());
      // Without this release, the next get would find "late" already registered and connect at
      // once, and assertNull would fail.
      binderUtils.releasePrivilegedService(service);
    }
  }

  @Test
  public void releasedServiceIsGetPendingAgain() {
    binderUtils.registerService("svc", service, new Binder());
    // The stub coordinator drops the binder, so the get below is stored as pending.
    assertTrue(binderUtils.releasePrivilegedService(service));

    Recorder callback = new Recorder();
    binderUtils.getPrivilegedService("svc", callback);
    assertNull(callback.result);
    assertEquals(1, callback.mPendingRequests.size());
    // Releasing null is expected to return false.
    assertFalse(binderUtils.releasePrivilegedService(null));
  }

  @Test
  public void ackReportsTheCoordinatorsFailure() throws Exception {
    for (Get get : PRIVILEGED_GETS) {
      Recorder callback = new Recorder();
      get.get(binderUtils, "late", callback);
      // The only pending ack, checked above for the other tests' flow.
      Binder ack = callback.mPendingRequests.iterator().next();
      answer(ack, 1, "no sandbox");
      assertEquals("failed late: no sandbox", callback.result);
      assertTrue(callback.mPendingRequests.isEmpty());

      // A second answer on the same ack, with status 0 and no reason, is still expected to be
      // reported as a failure with the generic text.
      answer(ack, 0, null);
      assertEquals("failed late: Failed to launch the service.", callback.result);
      assertTrue(callback.mPendingRequests.isEmpty());
    }
  }

  @Test
  public void missingContextObjectOrCoordinatorFails() {
    // No context object means no coordinator, so registering, releasing and both gets must all
    // fail.
    BinderUtils noContext = withContextObject(null);
    assertNull(noContext.getServiceCoordinator());
    assertFalse(noContext.registerService("svc", service, new Binder()));
    assertFalse(noContext.releasePrivilegedService(service));
    assertEachGetFails(noContext, "Failed to get the Service Coordinator");

    // Only the public name is removed: the privileged lookup still works while getPublicService
    // fails.
    serviceManager.services.remove("neo-service-coordinator-public");
    assertSame(serviceManager.coordinator, binderUtils.getServiceCoordinator());
    Recorder callback = new Recorder();
    binderUtils.getPublicService("svc", callback);
    assertEquals("failed svc: Failed to get the Service Coordinator", callback.result);
  }

  @Test
  public void serviceManagerFailureGivesNoCoordinator() {
    // One service manager fails the transaction, and the other handles it but replies with status
    // 1 and no binder; neither is expected to yield a coordinator.
    assertNull(withContextObject(replying(false, 0)).getServiceCoordinator());
    assertNull(withContextObject(replying(true, 1)).getServiceCoordinator());
  }

  @Test
  public void coordinatorFailureReachesTheCaller() {
    Map<String, IBinder> services = serviceManager.services;
    // A coordinator that does not handle the transaction, expected to give the transaction-failed
    // reason.
    services.put(NEO_SERVICE_COORDINATOR, replying(false, 0));
    assertFalse(binderUtils.registerService("svc", service, new Binder()));
    assertFalse(binderUtils.releasePrivilegedService(service));
    assertEachGetFails(binderUtils, "Binder transaction to get service failed!");

    // A coordinator that handles the call but replies only status 1, expected to give the
    // exception reason.
    services.put(NEO_SERVICE_COORDINATOR, replying(true, 1));
    assertEachGetFails(binderUtils, "Binder transaction got exception!");
  }

  @Test
  public void requestBelowSdk30HasNoHeaderAndNoStatus() {
    // Below R the stub service manager reads no work-source uid or header and writes no status, so
    // the lookup must still work at SDK 29; the finally block restores SDK_INT even when the
    // assertion fails.
    int sdk = Build.VERSION.SDK_INT;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    try {
      assertSame(serviceManager.coordinator, binderUtils.getServiceCoordinator());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
