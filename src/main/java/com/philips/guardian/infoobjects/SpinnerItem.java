/*
 * Abstract serializable spinner entry; each subclass must supply its display text and a copy of
 * itself.
 */
package com.philips.guardian.infoobjects;

import java.io.Serializable;

public abstract class SpinnerItem implements Serializable {

    @Override
    abstract public String toString();

    abstract public SpinnerItem copy();
}
