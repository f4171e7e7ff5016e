package app.core;

/**
 * Empty interface; implementing it brings no methods or behaviour.
 */
public interface RequestSettings {
}
