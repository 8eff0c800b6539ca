/*
 * Spinner value whose items and selection are ContactlessBiosensingState objects, read from a
 * VisicaStateComboBoxValue XML element. The SpinnerItem-typed overrides convert at the boundary:
 * getElements widens the stored list into a new list, while setElements and setSelectedItem narrow
 * incoming items back to ContactlessBiosensingState. copy builds a new instance through those same
 * setters.
 */
package com.philips.guardian.infoobjects;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "VisicaStateComboBoxValue")
public class VisicaStateSpinnerValue extends SpinnerValue {

    @ElementList(name = "AllValues", type = ContactlessBiosensingState.class, required = false)
    private ArrayList<ContactlessBiosensingState> elements;

    @Element(name = "SelectedValue", type = ContactlessBiosensingState.class, required = false)
    private ContactlessBiosensingState selectedItem;

    public VisicaStateSpinnerValue() {
        elements = new ArrayList<>();
        selectedItem = null;
    }

    public VisicaStateSpinnerValue(ArrayList<ContactlessBiosensingState> elements, ContactlessBiosensingState selectedItem) {
        this.elements = elements;
        this.selectedItem = selectedItem;
    }

    @Override
    public ArrayList<SpinnerItem> getElements() {
        // Builds a fresh list on each call, so adding to or removing from the result leaves the
        // stored list unchanged, though the items themselves are shared.
        ArrayList<SpinnerItem> elements = new ArrayList<>();
        for (ContactlessBiosensingState element : this.elements) {
            elements.add((SpinnerItem) element);
        }
        return elements;
    }

    @Override
    public ContactlessBiosensingState getSelectedItem() {
        return selectedItem;
    }

    @Override
    public String toString() {
        // Returns "" as soon as a null item is reached or nothing is selected; otherwise a match
        // and a finished loop both end in selectedItem.toString(). With elements [A, null, B] and
        // B selected, the null is met first and the result is "".
        for(ContactlessBiosensingState item : elements) {
            if(item == null || this.selectedItem ==  null) {
                return "";
            }
            if(item.equals(this.selectedItem)) {
                return this.selectedItem.toString();
            }
        }
        return this.selectedItem != null ? this.selectedItem.toString() : "";
    }

    /**
     * Matches by getState() rather than equals. It returns -1 when no element shares the selected
     * state, or when no item is selected.
     */
    @Override
    public int getPositionOfSelectedItem() {
        if (elements != null && selectedItem != null) {
            return elements.indexOf(getSelectedItemInElements());
        }
        return -1;
    }

    private ContactlessBiosensingState getSelectedItemInElements() {
        for (ContactlessBiosensingState contactlessBiosensingState : elements) {
            // Only states are compared, so an element that differs from selectedItem in other
            // fields still counts as the selected one.
            if (contactlessBiosensingState.getState().equals(selectedItem.getState())) {
                return contactlessBiosensingState;
            }
        }
        return null;
    }

    @Override
    public void setElements(ArrayList<SpinnerItem> elements) {
        ArrayList<ContactlessBiosensingState> comboBoxElements = new ArrayList<>();

        for (SpinnerItem element : elements) {
            // Items of any other SpinnerItem type are dropped without an error.
            if (element instanceof ContactlessBiosensingState) {
                comboBoxElements.add((ContactlessBiosensingState) element);
            }
        }
        this.elements = comboBoxElements;
    }

    @Override
    public void setSelectedItem(SpinnerItem selectedItem) {
        // A null argument leaves the current selection in place, so this method cannot clear it. A
        // SpinnerItem that is not a ContactlessBiosensingState fails the cast.
        if (selectedItem != null) {
            this.selectedItem = (ContactlessBiosensingState) selectedItem;
        }
    }

    @Override
    public SpinnerValue copy() {
        SpinnerValue copy = new VisicaStateSpinnerValue();
        ArrayList<SpinnerItem> elements = new ArrayList<>();
        // When nothing is selected, the copy gets this blank state instead of null, because
        // setSelectedItem ignores null.
        ContactlessBiosensingState selectedItem = new ContactlessBiosensingState();

        for (ContactlessBiosensingState element : this.elements) {
            elements.add((SpinnerItem) element.copy());
        }

        copy.setSelectedItem(this.selectedItem != null ? (SpinnerItem) this.selectedItem.copy() : selectedItem);
        copy.setElements(elements);
        return copy;
    }
}
