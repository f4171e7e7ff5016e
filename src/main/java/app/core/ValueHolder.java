/*
 * Mutable serializable box for one value; toString prints "null" when empty.
 */
package app.core;

import java.io.Serializable;

public final class ValueHolder<T> implements Serializable {
    public T value;

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
