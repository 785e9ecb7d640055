package com.amazon.neo.service.api;

import android.os.Binder;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

/**
 * Callers extend this class and hand it to the BinderUtils get calls, which report the requested
 * service to it once the coordinator has launched it, or the reason it could not be launched.
 */
public abstract class ServiceCallback {
  /**
   * The caller's token, carried by each request to the coordinator.
   */
  protected final IBinder mToken = new Binder();

  /**
   * The ack binders of the requests that wait for the coordinator's answer.
   */
  protected final Set<Binder> mPendingRequests = new HashSet<>();

  public abstract void onServiceConnected(String serviceName, IBinder service);

  public abstract void onServiceFailed(String serviceName, String reason);
}
