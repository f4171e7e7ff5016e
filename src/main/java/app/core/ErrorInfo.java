/*
 * Two error kinds as constants: network not available and JSON error.
 */
package app.core;

public enum ErrorInfo {
    NETWORK_NOT_AVAILABLE, JSON_ERROR
}
