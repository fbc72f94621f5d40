// Stand-in for the Google Play services class com.google.android.gms.vision.Tracker,
// used because the real one needs Play services.
package com.google.android.gms.vision;

/**
 * Receives the life of one detected item. Every callback does nothing unless overridden.
 */
public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
