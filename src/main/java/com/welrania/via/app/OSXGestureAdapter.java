/*
 * Links gesture listener interfaces of the Apple EAWT extension, found by name at runtime, to any
 * method through reflection. Each static add method builds an adapter bound to one listener method
 * name and one target method. setHandler wraps the adapter in a dynamic Proxy that implements the
 * named listener interface and registers it on a component through
 * GestureUtilities.addGestureListenerTo. When the platform calls the proxy, invoke filters by
 * method name and argument count, and callTarget unpacks the event for the target. If these
 * classes are absent, registration reports to standard error and nothing is installed.
 */
package com.welrania.via.app;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.JComponent;

/**
 * Forwards Mac OS X gesture events such as 'magnify' to a target method via reflection.
 */
public class OSXGestureAdapter implements InvocationHandler {
  protected final Object targetObject;
  protected final Method targetMethod;
  protected final String proxySignature;
  protected final JComponent component;

  public static void addMagnifyHandler(JComponent component, Object target, Method handler) {
    OSXGestureAdapter proxy = new OSXGestureAdapter("magnify", component, target, handler) {
      @Override
      protected void callTarget(Object[] args) {
        if (args.length > 0) {
          try {
            // The magnification is read reflectively from the event's runtime class and passed to
            // the target as a single Double argument.
            Method getMagnificationMethod = args[0].getClass().getDeclaredMethod("getMagnification", (Class[]) null);
            Double amount = (Double) getMagnificationMethod.invoke(args[0], (Object[]) null);
            targetMethod.invoke(targetObject, amount);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    };
    setHandler(proxy, "com.apple.eawt.event.MagnificationListener");
  }

  public static void addGestureBeganHandler(JComponent component, Object target, Method handler) {
    OSXGestureAdapter proxy = new OSXGestureAdapter("gestureBegan", component, target, handler) {
      @Override
      protected void callTarget(Object[] args) {
        if (args.length > 0) {
          try {
            // Begin and end handlers pass no arguments, so the target method must take none.
            targetMethod.invoke(targetObject);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    };
    // The began and ended adapters both implement GesturePhaseListener; each reacts only to its
    // own method name through isCorrectMethod.
    setHandler(proxy, "com.apple.eawt.event.GesturePhaseListener");
  }

  public static void addGestureEndedHandler(JComponent component, Object target, Method handler) {
    OSXGestureAdapter proxy = new OSXGestureAdapter("gestureEnded", component, target, handler) {
      @Override
      protected void callTarget(Object[] args) {
        if (args.length > 0) {
          try {
            targetMethod.invoke(targetObject);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    };
    setHandler(proxy, "com.apple.eawt.event.GesturePhaseListener");
  }

  public static void setHandler(OSXGestureAdapter adapter, String listenerType) {
    try {
      Class<?> gestureUtilitiesClass = Class.forName("com.apple.eawt.event.GestureUtilities");
      Class<?> gestureListenerClass = Class.forName("com.apple.eawt.event.GestureListener");
      Class<?> listenerClass = Class.forName(listenerType);
      // Invoked with a null receiver, so addGestureListenerTo is called as a static method.
      Method addListenerMethod = gestureUtilitiesClass.getDeclaredMethod("addGestureListenerTo", JComponent.class, gestureListenerClass);
      // Create a proxy object around this handler that can be reflectively added as an Apple listener
      Object osxAdapterProxy = Proxy.newProxyInstance(OSXGestureAdapter.class.getClassLoader(), new Class[] { listenerClass }, adapter);
      addListenerMethod.invoke(null, adapter.component, osxAdapterProxy);
    } catch (final ClassNotFoundException cnfe) {
      System.err
          .println("This version of Mac OS X does not support gesture events.  GuesturesEvent handling has been disabled (" + cnfe + ")");
    } catch (Exception ex) {
      System.err.println("Mac OS X Adapter could not talk to EAWT.Events:");
      ex.printStackTrace();
    }
  }

  protected OSXGestureAdapter(String proxySignature, JComponent component, Object target, Method handler) {
    this.proxySignature = proxySignature;
    this.component = component;
    this.targetObject = target;
    this.targetMethod = handler;
  }

  /**
   * Override this method to call the target with all needed arguments
   * @param args for the target
   */
  protected void callTarget(Object[] args) {
    try {
      targetMethod.invoke(targetObject, args);
    } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  protected boolean isCorrectMethod(Method method, Object[] args) {
    // Only the listener method named by proxySignature, called with exactly one event argument,
    // reaches the target; other calls on the proxy are ignored.
    return (targetMethod != null && proxySignature.equals(method.getName()) && args.length == 1);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (isCorrectMethod(method, args)) {
      callTarget(args);
    }
    // Every proxy call returns null, whichever method was invoked.
    return null;
  }

}
