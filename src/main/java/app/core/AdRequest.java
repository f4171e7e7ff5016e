/*
 * Request contract on top of AdLoadable: exposes item type, state and loaded flag, and applies
 * settings through withSettings.
 */
package app.core;

public interface AdRequest extends AdLoadable {
    ItemType getType();

    AdRequest withSettings(RequestSettings settings);

    RequestState getState();

    boolean isLoaded();
}
