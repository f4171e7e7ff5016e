/*
 * Exposes one query returning the declarations this declaration overrides, typed as any
 * Declaration subtype.
 */
package app.core;

import java.util.Collection;

public interface Declaration {
    Collection<? extends Declaration> getOverriddenDescriptors();
}
