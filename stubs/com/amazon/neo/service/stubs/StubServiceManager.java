package com.amazon.neo.service.stubs;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's service manager, an outside program that can't be had here: a
 * Binder that reads the getService request as the service manager reads it and answers the binder
 * it holds under the asked name. It starts holding the stand-in coordinator under both coordinator
 * names.
 */
public class StubServiceManager extends Binder {
  private static final int GET_SERVICE = 1;
  private static final int STATUS_OK = 0;
  private static final int STATUS_SECURITY = -1;
  private static final int SYSTEM_HEADER = 0x53595354; // 'SYST'
  private static final String DESCRIPTOR = "android.os.IServiceManager";

  public final StubServiceCoordinator coordinator = new StubServiceCoordinator();
  /** The binders held, by service name. */
  public final Map<String, IBinder> services = new HashMap<>();

  public StubServiceManager() {
    services.put("neo-service-coordinator", coordinator);
    services.put("neo-service-coordinator-public", coordinator);
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    if (code != GET_SERVICE) {
      return false;
    }
    data.readInt(); // strict mode policy
    boolean headerValid = true;
    boolean withStatus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    if (withStatus) {
      data.readInt(); // work source uid
      headerValid = data.readInt() == SYSTEM_HEADER;
    }
    String descriptor = data.readString();
    String name = data.readString();
    if (!headerValid || !DESCRIPTOR.equals(descriptor)) {
      reply.writeInt(STATUS_SECURITY);
      return true;
    }
    if (withStatus) {
      reply.writeInt(STATUS_OK);
    }
    reply.writeStrongBinder(services.get(name));
    return true;
  }
}
