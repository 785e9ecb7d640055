/*
 * Drives the library's public calls end to end under Robolectric and prints each result for
 * reading. It installs host packages through HostPackages, queries the package and event helpers,
 * registers and requests binder services through BinderUtils, then sends an event. The BinderUtils
 * and EventUtils calls reach the StubServiceCoordinator held by the service manager that
 * ShadowBinderInternal returns. That is why the coordinator's events list is read back at the end.
 * Order matters: the packages are installed before the queries, and "alarm" is requested before it
 * is registered, so the registration is what answers that request.
 */
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.amazon.neo.service.api.BinderUtils;
import com.amazon.neo.service.api.EventUtils;
import com.amazon.neo.service.api.PackageManagerUtils;
import com.amazon.neo.service.api.ServiceCallback;
import com.amazon.neo.service.api.HostPackages;
import com.amazon.neo.service.stubs.ShadowBinderInternal;
import com.amazon.neo.service.stubs.StubServiceCoordinator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library as an app uses it, on Robolectric with the stand-ins from stubs/. It asserts
 * nothing: run it with mvn -q test -Dtest=NeoClientExample and read what it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class NeoClientExample {
  @Test
  public void run() throws Exception {
    // Sends Robolectric's log output to stdout, so library log lines appear among the printed
    // results.
    ShadowLog.stream = System.out;
    Context context = RuntimeEnvironment.getApplication();

    // The host's part: the delegate and two packages, one of them observing "battery.low".
    HostPackages.install(context, HostPackages.DELEGATE, null, null);
    // Enabled and shipping a manifest whose observers list names "battery.low", so both the
    // package queries and getNeoEventObservers find this package.
    HostPackages.install(context, "com.example.observer", true,
        "{\"observers\":[{\"subject\":\"battery.low\"}]}");
    // Enabled flag false and no manifest; PackageManagerUtilsTest expects such a package to be
    // reported as not enabled and left out of the listing.
    HostPackages.install(context, "com.example.plain", false, null);

    // The app's part.
    System.out.println("isNeoEnabled(observer): "
        + PackageManagerUtils.isNeoEnabled(context, "com.example.observer"));
    System.out.println("isNeoEnabled(plain): "
        + PackageManagerUtils.isNeoEnabled(context, "com.example.plain"));
    System.out.println("listInstalledNeoPackageNames: "
        + PackageManagerUtils.listInstalledNeoPackageNames(context));
    System.out.println("readNeoManifest(observer): "
        + PackageManagerUtils.readNeoManifest(context, "com.example.observer"));
    EventUtils eventUtils = new EventUtils(context);
    System.out.println("getNeoEventObservers(battery.low): "
        + eventUtils.getNeoEventObservers("battery.low"));

    // With no BinderInternal given, the coordinator is found through the context object that
    // ShadowBinderInternal answers, as BinderUtilsTest checks.
    BinderUtils binderUtils = new BinderUtils.Builder().build();
    // Both binders are compared by identity in the callback, so the printed label shows which one
    // arrived.
    IBinder clock = new Binder();
    IBinder alarm = new Binder();
    System.out.println("registerService(clock): "
        + binderUtils.registerService("clock", clock, new Binder()));
    ServiceCallback callback = new ServiceCallback() {
      @Override
      public void onServiceConnected(String serviceName, IBinder service) {
        // Identity comparison, because the stub coordinator answers with the very binder it was
        // given.
        System.out.println("onServiceConnected(" + serviceName + ", "
            + (service == clock ? "the clock" : service == alarm ? "the alarm" : "another")
            + " binder)");
      }

      @Override
      public void onServiceFailed(String serviceName, String reason) {
        System.out.println("onServiceFailed(" + serviceName + ", " + reason + ")");
      }
    };
    System.out.println("getPrivilegedService(clock):");
    binderUtils.getPrivilegedService("clock", callback);
    System.out.println("getPublicService(clock):");
    // The stub service manager holds the same coordinator under the public name, so this connects
    // at once too.
    binderUtils.getPublicService("clock", callback);
    System.out.println("getPrivilegedServiceAsUser(clock, 10):");
    // The stub coordinator reads and discards the user id, so this answers exactly like the
    // privileged get.
    binderUtils.getPrivilegedServiceAsUser("clock", callback, 10);
    System.out.println("getPrivilegedService(alarm), not registered yet:");
    // The stub coordinator replies with no binder and keeps this request's ack under "alarm", so
    // nothing is printed yet.
    binderUtils.getPrivilegedService("alarm", callback);
    // Registering sends the alarm binder one-way to the waiting ack; since the argument is
    // evaluated before println runs, "onServiceConnected(alarm, the alarm binder)" prints before
    // this line's own output.
    System.out.println("registerService(alarm): "
        + binderUtils.registerService("alarm", alarm, new Binder()));
    // The stub coordinator drops every name whose binder equals clock, so later gets for "clock"
    // would wait again.
    System.out.println("releasePrivilegedService(clock): "
        + binderUtils.releasePrivilegedService(clock));

    Bundle event = new Bundle();
    event.putInt("level", 5);
    System.out.println("sendNeoEvent: "
        + eventUtils.sendNeoEvent("com.example.observer", "battery.low", event));
    // One entry for each event sent, in arrival order; the stored Parcelable is cast back to
    // Bundle to read the level.
    for (StubServiceCoordinator.Event received
        : ShadowBinderInternal.serviceManager().coordinator.events) {
      System.out.println("coordinator received: " + received.packageName + ", "
          + received.subject + ", level " + ((Bundle) received.event).getInt("level"));
    }
  }
}
