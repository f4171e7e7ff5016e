/*
 * File formats as constants; JSON is the only one declared.
 */
package app.core;

public enum FileFormat {
    JSON
}
