/*
 * Finds installed Neo-enabled packages whose bundled NeoManifest.json lists an observer for a
 * subject, and sends events to the service coordinator. Observer lookup runs through
 * PackageManagerUtils: it lists packages flagged in their manifest meta-data, reads each one's
 * asset manifest, and scans its observers array for an exact subject match. Sending writes the
 * package name, subject and parcelable event, in that order, into a parcel and sends it to the
 * coordinator one way.
 */
package com.amazon.neo.service.api;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows for +NEO native apps to send events to other +NEO native apps.
 */

public class EventUtils {
  private static final String TAG = "EventUtils";
  /**
   * Evaluated once when the class is initialised, so later changes to the tag's log level do not
   * take effect in a running process.
   */
  private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
  private final Context mContext;

  public EventUtils(Context context) {
    mContext = context;
  }

  /**
   * Returns a list of neo event observers.
   */
  public List<String> getNeoEventObservers(@Nonnull String subject) {
    List<String> observers = new ArrayList<>();
    List<String> packages = PackageManagerUtils.listInstalledNeoPackageNames(mContext);

    // A null subject yields null rather than an empty list, so callers must handle both.
    if (subject == null) {
      Log.e(TAG, "getNeoEventObservers called with null subject");
      return null;
    }

    for (String pkg : packages) {
      if (isObserverAvailable(pkg, subject)) {
        observers.add(pkg);
      }
    }

    return observers;
  }

  /**
   * Sends Neo Event.
   */
  public boolean sendNeoEvent(
      String packageName, String subject, Parcelable event) {
    if (DEBUG) {
      Log.d(TAG, String.format("Sending Neo Event(%s)", packageName));
    }

    BinderUtils binderUtils = new BinderUtils.Builder().build();
    Parcel params = Parcel.obtain();

    // Write parameters to parcel.
    params.writeString(packageName);
    params.writeString(subject);
    params.writeParcelable(event, 0);

    IBinder serviceCoordinator = binderUtils.getServiceCoordinator();
    try {
      if (serviceCoordinator == null) {
        Log.e(TAG, String.format("Sending Neo Event (%s) failed", packageName));
        return false;
      }
      // Code 13 is sent with FLAG_ONEWAY and no reply parcel, so true only means the transaction
      // was dispatched, not that the coordinator handled it.
      boolean result = serviceCoordinator.transact(
          13, params, null, IBinder.FLAG_ONEWAY);
      if (result) {
        return true;
      }
      Log.e(TAG, String.format("Sending Neo Event (%s) failed", packageName));
    } catch (RemoteException ex) {
      Log.e(TAG, String.format("Sending Neo Event (%s) failed", packageName));
      return false;
    } finally {
      // Runs on every path, including the early return when no coordinator is found after the
      // parcel was already filled.
      params.recycle();
    }
    return false;
  }

  // Returns whether there is a registered event observer for a given subject.
  protected boolean isObserverAvailable(String packageName, String subject) {
    String json = PackageManagerUtils.readNeoManifest(mContext, packageName);
    if (json == null) {
      return false;
    }
    return parseNeoJson(json, subject);
  }

  // Parses the json and looks for the subject under "observers".
  // If the json cannot be parsed, then false is returned.
  protected boolean parseNeoJson(String json, String subject) {
    try {
      JSONObject obj = new JSONObject(json);
      JSONArray observers = obj.getJSONArray("observers");

      for (int i = 0; i < observers.length(); ++i) {
        // Entries without a subject string are skipped, while an element that is not an object
        // throws, which ends the scan with false.
        String subj = observers.getJSONObject(i).optString("subject", null);
        if ((subj != null) && subject.equals(subj)) {
          return true;
        }
      }
    } catch (JSONException ex) {
      Log.e(TAG, "Failed to parse JSON for subject " + subject, ex);
    }
    return false;
  }
}
