/*
 * Tests EventUtils: observer lookup over the NeoManifest.json assets of installed packages, and
 * sending an event, which the stub coordinator records.
 */
package com.amazon.neo.service.api;

import static com.amazon.neo.service.api.HostPackages.DELEGATE;
import static com.amazon.neo.service.api.HostPackages.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.amazon.neo.service.stubs.ShadowBinderInternal;
import com.amazon.neo.service.stubs.StubServiceCoordinator;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventUtilsTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final EventUtils eventUtils = new EventUtils(context);

  @Test
  public void getNeoEventObserversFindsTheSubjectInTheManifests() throws Exception {
    install(context, DELEGATE, null, null);
    // The first observer entry has no subject, yet the second is expected to still match.
    install(context, "app.observer", true,
        "{\"observers\":[{\"other\":1},{\"subject\":\"battery.low\"}]}");
    // Truncated JSON, expected to be skipped without breaking the lookup.
    install(context, "app.broken", true, "{\"observers\":");
    install(context, "app.bare", true, null);

    assertEquals(Collections.singletonList("app.observer"),
        eventUtils.getNeoEventObservers("battery.low"));
    assertEquals(Collections.emptyList(), eventUtils.getNeoEventObservers("screen.off"));
    // A null subject is expected to give null, not an empty list.
    assertNull(eventUtils.getNeoEventObservers(null));
  }

  @Test
  public void sendNeoEventReachesTheCoordinator() {
    Bundle event = new Bundle();
    event.putInt("level", 5);
    assertTrue(eventUtils.sendNeoEvent("app.observer", "battery.low", event));

    // This test sent the only event, so it is the first entry.
    StubServiceCoordinator.Event received =
        ShadowBinderInternal.serviceManager().coordinator.events.get(0);
    assertEquals("app.observer", received.packageName);
    assertEquals("battery.low", received.subject);
    assertEquals(5, ((Bundle) received.event).getInt("level"));
  }

  @Test
  public void sendNeoEventFailsWithoutCoordinator() {
    // Removing the privileged coordinator name leaves no coordinator to send to.
    ShadowBinderInternal.serviceManager().services.remove(BinderUtils.NEO_SERVICE_COORDINATOR);
    assertFalse(eventUtils.sendNeoEvent("app.observer", "battery.low", new Bundle()));
  }
}
