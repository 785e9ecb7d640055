/*
 * Fetches the global binder context object by reflectively calling the static getContextObject of
 * the framework's internal BinderInternal class, yielding null when any reflective step fails.
 */
package com.amazon.neo.service.api;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class interfaces with binder.
 */
@SuppressWarnings("attribute")
public class BinderInternal {
  private static final String TAG = "BinderInternal";

  public IBinder getGlobalContextObject() {
    IBinder globalContextObject = null;
    try {
      Class<?> classDefinition = Class.forName("com.android.internal.os.BinderInternal");
      Method binderMethodObject = classDefinition.getMethod("getContextObject");
      // Since the target method is static, the receiver passed to invoke is ignored.
      globalContextObject = (IBinder) binderMethodObject.invoke(classDefinition);
    } catch (ClassNotFoundException | NoSuchMethodException
        | IllegalAccessException | InvocationTargetException e) {
      Log.e(TAG, "BinderInternal call failed!", e);
    }
    return globalContextObject;
  }
}
