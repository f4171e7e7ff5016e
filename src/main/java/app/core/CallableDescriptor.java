/*
 * Interface for a callable declaration: its type, return type, parameters, getter and setter,
 * overridden descriptors, plus copying and substitution.
 */
package app.core;

import java.util.Collection;
import java.util.List;

public interface CallableDescriptor extends Named, Declaration {
    Type2 getType();

    CallableDescriptor copy();

    CallableDescriptor substitute(Substitutor substitutor);

    @Override
    Collection<? extends CallableDescriptor> getOverriddenDescriptors();

    Getter getGetter();

    Setter getSetter();

    List<Parameter> getParameters();

    Type2 getReturnType();
}
