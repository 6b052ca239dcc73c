/*
 * Keeps a static list of listeners and notifies each one of location or weather updates, in the
 * order they were added; the list is created on the first add or remove.
 */
package app.core;

import java.util.ArrayList;

public class LifecycleNotifier {

  public static interface LifecycleListener {
    public void onLocationUpdated();
    public void onWeatherUpdated();
  }

  private static ArrayList<LifecycleListener> listeners = null;


  public static void addListener(LifecycleListener listener) {
    if(listeners == null) {
      listeners = new ArrayList<LifecycleListener>();
    }
    // Duplicates by equals are ignored, so one listener receives each event only once.
    if(!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public static void removeListener(LifecycleListener listener) {
    if(listeners == null) {
      listeners = new ArrayList<LifecycleListener>();
    }
    listeners.remove(listener);
  }

  public static void dispatchLocationUpdated() {
    try {
      if (listeners == null) return;

      for (LifecycleListener listener : listeners) {
        try {
          // Each callback has its own try, so an exception from one listener still lets the rest
          // run.
          listener.onLocationUpdated();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void dispatchWeatherUpdated() {
    try {
      if (listeners == null) return;

      for (LifecycleListener listener : listeners) {
        try {
          listener.onWeatherUpdated();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
