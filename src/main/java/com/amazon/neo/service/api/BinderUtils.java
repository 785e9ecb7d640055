package com.amazon.neo.service.api;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * This class implements the basic functionality for init, register with service coordinator.
 */

public class BinderUtils {
  /**
   * These codes select the operation inside the coordinator's transaction handling. Each must
   * match the code the coordinator expects for the same request layout.
   */
  public static final int NEO_SERVICE_COORDINATOR_ADD_SERVICE = 0;
  public static final int NEO_SERVICE_COORDINATOR_GET_SERVICE = 2;
  public static final int NEO_SERVICE_COORDINATOR_RELEASE_SERVICE = 10;
  public static final int NEO_SERVICE_COORDINATOR_GET_SERVICE_AS_USER = 17;

  // Transaction code of the Android service manager's getService call.
  public static final int ANDROID_SERVICE_MANAGER_GET_SERVICE = 1;

  private static final String TAG = "BinderUtils";

  public static final String NEO_SERVICE_COORDINATOR = "neo-service-coordinator";
  private static final String NEO_SERVICE_COORDINATOR_PUBLIC =
      "neo-service-coordinator-public";
  public static final String ANDROID_OS_ISERVICE_MANAGER = "android.os.IServiceManager";

 // Fos8 and above support
  protected static final int FOS8_NO_EXCEPTION = 0;

  /**
   * From this SDK level on, a request carries a work source UID and an interface header before the
   * interface token, and a reply starts with a status int.
   */
  protected static final int FOS8_SDK_VERSION = 30;

  protected static final int FOS8_WORK_SOURCE_UNSET_UID = -1;

  /**
   * Four characters packed big-endian into one int, as bPackChars shows.
   */
  protected static final int FOS8_BINDER_SYSTEM_HEADER =
      bPackChars('S', 'Y', 'S', 'T');

  private BinderInternal binderInternal;

  /**
   * Lets a different BinderInternal be injected. Without one, build() uses a new default instance.
   */
  public static class Builder {
    private BinderInternal binderInternal = new BinderInternal();

    public Builder withBinderInternal(BinderInternal binderInternal) {
      this.binderInternal = binderInternal;
      return this;
    }

    public BinderUtils build() {
      return new BinderUtils(binderInternal);
    }
  }

  /**
   * Default constructor.
   */
  public BinderUtils(BinderInternal binderInternal) {
    this.binderInternal = binderInternal;
  }

  /**
   * No-Arg constructor.
   */
  public BinderUtils() {
    this.binderInternal = new BinderInternal();
  }

  /**
   * Builds an IServiceManager getService request by hand on the context object. Returns null if
   * the context object is missing, the transaction is not handled, the reply status is nonzero, or
   * a RemoteException occurs.
   */
  protected IBinder getServiceBinder(String serviceName) {
    IBinder binder = null;

    IBinder serviceManager = binderInternal.getGlobalContextObject();
    if (serviceManager != null) {
      Parcel params = getParamsParcel();

      // version
      params.writeInt(FOS8_NO_EXCEPTION);
      // The write order must match what the service manager reads. The extra fields come after the
      // first int and before the interface token.
      if (Build.VERSION.SDK_INT >= FOS8_SDK_VERSION) {
        // workSourceUid
        params.writeInt(FOS8_WORK_SOURCE_UNSET_UID);
        // "SYST" interface header
        params.writeInt(FOS8_BINDER_SYSTEM_HEADER);
      }
      // serviceManager
      params.writeString(ANDROID_OS_ISERVICE_MANAGER);
      // service name
      params.writeString(serviceName);

      Parcel reply = getReplyParcel();
      try {
        boolean result = serviceManager.transact(ANDROID_SERVICE_MANAGER_GET_SERVICE,
            params, reply, 0);
        if (!result) {
          Log.e(TAG, "Binder transaction to get service failed!");
          return null;
        }

        // Below this SDK level the reply holds only the binder, so a status read there would
        // consume the binder data.
        if (Build.VERSION.SDK_INT >= FOS8_SDK_VERSION) {
          if (reply.readInt() != FOS8_NO_EXCEPTION) {
            Log.e(TAG, "Binder transaction to get service failed, invalid AIDL status!");
            return null;
          }
        }
        binder = reply.readStrongBinder();
      } catch (RemoteException e) {
        Log.e(TAG, "Get service binder failed!", e);
      } finally {
        // Runs on every path, including the early returns, so both parcels are always recycled.
        params.recycle();
        reply.recycle();
      }
    }
    return binder;
  }

  /**
   * getPublicService start and query the service to help coordinator to
   * launch and initialize the service in a separate sandbox(process) and
   * send back the interface to the requested service back to the client.
   *
   * <p>The String serviceName is the name of service to be launched.
   * callback is notified when service is launched and is used
   * to communicate with the launched service.
   */
  public void getPublicService(String serviceName, ServiceCallback callback) {
    // A null coordinator is reported through the callback inside getServiceByHandle.
    IBinder publicCoordinator = getPublicServiceCoordinator();
    getServiceByHandle(serviceName, callback, publicCoordinator);
  }

  /**
   * getPrivilegedService start and query the service to help coordinator to
   * launch and initialize the service in a separate sandbox(process) and
   * send back the interface to the requested service back to the client.
   *
   * <p>The String serviceName is the name of service to be launched.
   * callback is notified when service is launched and is used
   * to communicate with the launched service.
   */
  public void getPrivilegedService(String serviceName, ServiceCallback callback) {
    IBinder serviceCoordinator = getServiceCoordinator();
    getServiceByHandle(serviceName, callback, serviceCoordinator);
  }

  /**
   * getPrivilegedServiceAsUser to help coordinator to launch and initialize a
   * service in a separate sandbox(process) using the user ID specified in the request.
   *
   * <p>The String serviceName is the name of service to be launched.
   * callback is notified when service is launched and is used
   * to communicate with the launched service.
   */
  public void getPrivilegedServiceAsUser(String serviceName, ServiceCallback callback, int uid) {
    IBinder serviceCoordinator = getServiceCoordinator();
    if (serviceCoordinator == null) {
      callback.onServiceFailed(serviceName, "Failed to get the Service Coordinator");
      return;
    }

    // The coordinator answers through this binder later. A nonzero int is followed by a failure
    // reason, and zero is followed by the service binder. Either answer removes it from
    // mPendingRequests.
    Binder requestAck = new Binder() {
      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (data.readInt() != 0) {
          String failureReason = data.readString();
          callback.onServiceFailed(serviceName, failureReason);
        } else {
          IBinder iBinder = data.readStrongBinder();
          if (iBinder != null) {
            callback.onServiceConnected(serviceName, iBinder);
          } else {
            callback.onServiceFailed(serviceName, "Failed to launch the service.");
          }
        }
        callback.mPendingRequests.remove(this);
        return false;
      }
    };

    // The coordinator reads these fields in order: name, uid, ack binder, token. This layout
    // differs from getServiceByHandle only by the uid.
    Parcel params = getParamsParcel();
    params.writeString(serviceName);
    params.writeInt(uid);
    params.writeStrongBinder(requestAck);
    params.writeStrongBinder(callback.mToken);
    Parcel reply = getReplyParcel();
    try {
      boolean result = serviceCoordinator.transact(
          NEO_SERVICE_COORDINATOR_GET_SERVICE_AS_USER, params, reply, 0);
      if (result) {
        // A nonzero leading int means failure, and no binder is read after it.
        if (reply.readInt() != 0) {
          callback.onServiceFailed(serviceName,
              "Binder transaction got exception!");
          reply.recycle();
          return;
        }
        IBinder serviceBinder = reply.readStrongBinder();
        // A null binder with a zero status means the launch is still pending. Keeping requestAck
        // in mPendingRequests holds a reference to it until the coordinator answers.
        if (serviceBinder != null) {
          callback.onServiceConnected(serviceName, serviceBinder);
        } else {
          callback.mPendingRequests.add(requestAck);
        }
        // The reply is recycled in each branch. The params parcel is recycled in the finally
        // block.
        reply.recycle();
      } else {
        callback.onServiceFailed(serviceName,
            "Binder transaction to get service failed!");
        reply.recycle();
      }
    } catch (RemoteException e) {
      callback.onServiceFailed(serviceName,
          "Get service binder remote call failed!");
      reply.recycle();
    } finally {
      params.recycle();
    }
  }

  @Deprecated
  public void getService(String serviceName, ServiceCallback callback) {
    // Same as getPrivilegedService.
    getPrivilegedService(serviceName, callback);
  }

  /**
   * Shared by the public and privileged paths. The request layout is name, ack binder, token. A
   * null coordinator fails through the callback without any transaction.
   */
  protected void getServiceByHandle(String serviceName, ServiceCallback callback,
      IBinder coordinator) {
    if (coordinator == null) {
      callback.onServiceFailed(serviceName, "Failed to get the Service Coordinator");
      return;
    }

    Binder requestAck = new Binder() {
      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (data.readInt() != 0) {
          String failureReason = data.readString();
          callback.onServiceFailed(serviceName, failureReason);
        } else {
          IBinder iBinder = data.readStrongBinder();
          if (iBinder != null) {
            callback.onServiceConnected(serviceName, iBinder);
          } else {
            callback.onServiceFailed(serviceName, "Failed to launch the service.");
          }
        }
        callback.mPendingRequests.remove(this);
        return false;
      }
    };

    Parcel params = getParamsParcel();
    params.writeString(serviceName);
    params.writeStrongBinder(requestAck);
    params.writeStrongBinder(callback.mToken);
    Parcel reply = getReplyParcel();
    try {
      boolean result = coordinator.transact(NEO_SERVICE_COORDINATOR_GET_SERVICE, params, reply, 0);
      if (result) {
        if (reply.readInt() != 0) {
          callback.onServiceFailed(serviceName,
              "Binder transaction got exception!");
          reply.recycle();
          return;
        }
        IBinder serviceBinder = reply.readStrongBinder();
        if (serviceBinder != null) {
          callback.onServiceConnected(serviceName, serviceBinder);
        } else {
          callback.mPendingRequests.add(requestAck);
        }
        reply.recycle();
      } else {
        callback.onServiceFailed(serviceName,
            "Binder transaction to get service failed!");
        reply.recycle();
      }
    } catch (RemoteException e) {
      callback.onServiceFailed(serviceName,
          "Get service binder remote call failed!");
      reply.recycle();
    } finally {
      params.recycle();
    }
  }

  /**
   * registerService of the service binder with the service coordinator.
   * This is a binder transaction.
   *
   * <p>The String serviceName is the name of the service.
   * IBinder serviceInterface is the binder interface of the service object.
   */
  public boolean registerService(String serviceName, IBinder serviceInterface,
      IBinder releaseToken) {
    // Send add service to coordinator
    Log.i(TAG, String.format("Add service %s to NSC", serviceName));
    IBinder serviceCoordinator = getServiceCoordinator();
    if (serviceCoordinator == null) {
      Log.e(TAG, "Failed to get NEO Service Coordinator binder!");
      return false;
    }

    // The reply content is never read. Success depends only on the transact result and on the
    // absence of a RemoteException.
    Parcel reply = this.getReplyParcel();
    Parcel params = this.getParamsParcel();
    params.writeString(serviceName);
    params.writeStrongBinder(serviceInterface);
    params.writeStrongBinder(releaseToken);

    try {
      boolean result = serviceCoordinator.transact(NEO_SERVICE_COORDINATOR_ADD_SERVICE,
          params, reply, 0);
      if (!result) {
        Log.e(TAG, "Binder transaction to register service failed!");
        return false;
      }
      Log.i(TAG, String.format("Service %s added in coordinator", serviceName));
    } catch (RemoteException e) {
      Log.e(TAG, "Failed to add service in coordinator", e);
      return false;
    } finally {
      params.recycle();
      reply.recycle();
    }
    return true;
  }

  /**
   * Release any resources arranged through service coordinator related to the provided service
   * binder.
   */
  public boolean releasePrivilegedService(IBinder serviceBinder) {
    // Rejected before any coordinator lookup, so no parcel is obtained.
    if (serviceBinder == null) {
      Log.e(TAG, "releasePrivilegedService was called with a null IBinder");
      return false;
    }
    IBinder serviceCoordinator = getServiceCoordinator();
    if (serviceCoordinator == null) {
      Log.e(TAG, "Failed to get NEO Service Coordinator binder!");
      return false;
    }

    Parcel reply = this.getReplyParcel();
    Parcel params = this.getParamsParcel();
    params.writeStrongBinder(serviceBinder);

    try {
      boolean result = serviceCoordinator.transact(NEO_SERVICE_COORDINATOR_RELEASE_SERVICE,
          params, reply, 0);

      if (!result) {
        Log.e(TAG, "Binder transaction to release service failed!");
        return false;
      }
      Log.i(TAG, "Binder released from coordinator");
    } catch (RemoteException e) {
      Log.e(TAG, "Failed to release service from coordinator", e);
      return false;
    } finally {
      params.recycle();
      reply.recycle();
    }
    return true;
  }

  /**
   * Every call performs a new service manager lookup. Nothing is cached.
   */
  public IBinder getServiceCoordinator() {
    return getServiceBinder(NEO_SERVICE_COORDINATOR);
  }

  public IBinder getPublicServiceCoordinator() {
    return getServiceBinder(NEO_SERVICE_COORDINATOR_PUBLIC);
  }

  /**
   * These are package-private and non-final, so a subclass in the package can supply other
   * parcels.
   */
  Parcel getParamsParcel() {
    return Parcel.obtain();
  }

  Parcel getReplyParcel() {
    return Parcel.obtain();
  }

  /**
   * For example, ('A','B','C','D') packs to 0x41424344, with the first character in the high byte.
   */
  private static int bPackChars(char c1, char c2, char c3, char c4) {
    return (c1 << 24) | (c2 << 16) | (c3 << 8) | c4;
  }
}
