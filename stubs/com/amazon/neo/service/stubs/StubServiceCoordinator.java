package com.amazon.neo.service.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the service coordinator, an outside program that can't be had here: a Binder that
 * keeps the services added to it by name and answers gets from them, holds the ack binder of a get
 * until a service of that name is added, forgets released services, and keeps the one-way events
 * it receives in the order they arrive.
 */
public class StubServiceCoordinator extends Binder {
  private static final int ADD_SERVICE = 0;
  private static final int GET_SERVICE = 2;
  private static final int RELEASE_SERVICE = 10;
  private static final int SEND_EVENT = 13;
  private static final int GET_SERVICE_AS_USER = 17;

  /** One event as received: the target package, the subject and the event itself. */
  public static final class Event {
    public final String packageName;
    public final String subject;
    public final Parcelable event;

    Event(String packageName, String subject, Parcelable event) {
      this.packageName = packageName;
      this.subject = subject;
      this.event = event;
    }
  }

  private final Map<String, IBinder> services = new HashMap<>();
  private final Map<String, List<IBinder>> pendingAcks = new HashMap<>();
  public final List<Event> events = new ArrayList<>();

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    switch (code) {
      case ADD_SERVICE:
        addService(data.readString(), data.readStrongBinder());
        return true;
      case GET_SERVICE:
        getService(data.readString(), data, reply);
        return true;
      case GET_SERVICE_AS_USER:
        String name = data.readString();
        data.readInt(); // uid
        getService(name, data, reply);
        return true;
      case RELEASE_SERVICE:
        IBinder released = data.readStrongBinder();
        services.values().removeIf(released::equals);
        return true;
      case SEND_EVENT:
        events.add(new Event(data.readString(), data.readString(),
            data.readParcelable(getClass().getClassLoader())));
        return true;
      default:
        return false;
    }
  }

  private void addService(String name, IBinder service) throws RemoteException {
    services.put(name, service);
    List<IBinder> acks = pendingAcks.remove(name);
    if (acks == null) {
      return;
    }
    for (IBinder ack : acks) {
      Parcel answer = Parcel.obtain();
      answer.writeInt(0);
      answer.writeStrongBinder(service);
      ack.transact(FIRST_CALL_TRANSACTION, answer, null, FLAG_ONEWAY);
      answer.recycle();
    }
  }

  private void getService(String name, Parcel data, Parcel reply) {
    IBinder ack = data.readStrongBinder();
    IBinder service = services.get(name);
    if (service == null) {
      pendingAcks.computeIfAbsent(name, key -> new ArrayList<>()).add(ack);
    }
    reply.writeInt(0);
    reply.writeStrongBinder(service);
  }
}
