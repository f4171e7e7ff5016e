/*
 * Callbacks for close requests, back presses and orientation changes of an overlay.
 */
package app.core;

public interface OverlayListener {
    void onCloseRequested();

    boolean onBackButtonPressed();
    
    void onOrientationChanged(String orientation, int orientationValue);
}
