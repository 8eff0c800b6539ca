/*
 * Abstract contract for an XML-mapped spinner value: a list of SpinnerItems, a selected item, that
 * item's list position and text, and a copy.
 */
package com.philips.guardian.infoobjects;

import java.util.ArrayList;

import org.simpleframework.xml.Root;

@Root(name = "ComboBoxValue")
public abstract class SpinnerValue extends ControlValue {

    abstract public ArrayList<SpinnerItem> getElements();

    abstract public SpinnerItem getSelectedItem();

    abstract public void setSelectedItem(SpinnerItem selectedItem);

    abstract public void setElements(ArrayList<SpinnerItem> elements);

    abstract public String toString();

    public abstract int getPositionOfSelectedItem();

    abstract public SpinnerValue copy();
}
