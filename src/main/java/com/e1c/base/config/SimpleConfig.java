/*
 * Base of flat settings objects: clone gives a field-by-field copy of the concrete type.
 */
package com.e1c.base.config;

import com.e1c.base.exception.UncheckedError;

public abstract class SimpleConfig<T extends SimpleConfig<T>> implements Cloneable {

    @SuppressWarnings("unchecked")
    @Override
    public T clone() {
        try {
            return (T) super.clone();
        } catch (CloneNotSupportedException e) {
            throw UncheckedError.wrapError(e);
        }
    }
}
