/*
 * Holds a spinner's list of protocols and the selected protocol, mapped to XML with both parts
 * optional. Reading the list through getElements also sorts the stored list, so the stored order,
 * and with it the position that getPositionOfSelectedItem returns, depends on whether getElements
 * ran first. The selection is matched to a list entry by protocol id. copy builds a new instance
 * from element copies.
 */
package com.philips.guardian.infoobjects;

import java.util.ArrayList;
import java.util.Collections;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ProtocolComboBoxValue")
public class ProtocolSpinnerValue extends SpinnerValue {

    @ElementList(name = "AllValues", type = Protocol.class, required = false)
    private ArrayList<Protocol> elements;
    @Element(name = "SelectedValue", type = Protocol.class, required = false)
    private Protocol selectedItem;

    public ProtocolSpinnerValue() {
        this.elements = new ArrayList<>();
        this.selectedItem = null;
    }

    public ProtocolSpinnerValue(ArrayList<Protocol> elements, Protocol selectedItem) {
        this.elements = elements;
        this.selectedItem = selectedItem;
    }

    @Override
    public ArrayList<SpinnerItem> getElements() {
        return getAndUpdateElementsSorted();
    }

    //default template is always added to top of the list
    private ArrayList<SpinnerItem> getAndUpdateElementsSorted() {
        // Raw type, so the comparator can take Protocol arguments while the same list is returned
        // as a list of SpinnerItem.
        ArrayList spinnerItemArrayList = new ArrayList<>();

        for (Protocol item : elements) {
            spinnerItemArrayList.add(item);
        }

        // Equal ids tie; an item whose id equals the fixed id below goes first; the rest are
        // ordered by lower-cased name, e.g. "beta", "Alpha" become "Alpha", "beta".
        Collections.sort(spinnerItemArrayList, (Protocol c1, Protocol c2) -> {
            if (c1.getId().equals(c2.getId())) {
                return 0;
            }

            if (c1.getId().equals("00000000-0000-0000-0000-000000000000")) {
                return -1;
            }

            if (c2.getId().equals("00000000-0000-0000-0000-000000000000")) {
                return 1;
            }

            return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
        });

        // Replaces the stored list with the sorted one, so later position lookups and toString use
        // sorted order.
        elements = spinnerItemArrayList;
        return spinnerItemArrayList;
    }

    @Override
    public Protocol getSelectedItem() {
        return selectedItem;
    }

    @Override
    public String toString() {
        // Returns "" as soon as an entry is null or nothing is selected; otherwise it returns the
        // selection's text at the first equal entry. With an empty list the loop is skipped and
        // the fallback below decides.
        for (Protocol element : elements) {
            if (element != null && selectedItem != null) {
                if (element.equals(selectedItem)) {
                    return selectedItem.toString();
                }
            } else {
                return "";
            }
        }
        //last resort. Protocol was not set to any category and is null.
        //Same result like selected for empty protocol is set.
        return (selectedItem != null) ? selectedItem.toString() : "";
    }

    @Override
    public int getPositionOfSelectedItem() {
        int position = -1;
        if (null != elements && null != selectedItem) {
            // Finds the entry with the same id, then takes its index; before any getElements call
            // this is an index into the unsorted list.
            position = (elements.indexOf(getSelectedItemInElements()));
        }

        return position;
    }

    private Protocol getSelectedItemInElements() {
        Protocol selectedItemFromElements = null;
        for (Protocol element : elements) {
            if (element.getId().equals(selectedItem.getId())) {
                selectedItemFromElements = element;
                break;
            }
        }
        return selectedItemFromElements;
    }

    @Override
    public void setElements(ArrayList<SpinnerItem> elements) {
        ArrayList<Protocol> protocols = new ArrayList<>();
        for (SpinnerItem item : elements) {
            if (item instanceof Protocol) {
                protocols.add((Protocol) item);
            }
        }
        // Entries of any other type, and null entries, are dropped without notice.
        this.elements = protocols;
    }

    @Override
    public void setSelectedItem(SpinnerItem selectedItem) {
        // A null argument leaves the previous selection in place.
        if (selectedItem != null) {
            this.selectedItem = (Protocol) selectedItem;
        }
    }

    @Override
    public SpinnerValue copy() {
        SpinnerValue spinnerValue = new ProtocolSpinnerValue();
        ArrayList<SpinnerItem> spinnerElements = new ArrayList<>();
        Protocol defaultPatientCategoryReturnValue = new Protocol();
        for (Protocol element: elements) {
            spinnerElements.add(element.copy());
        }
        spinnerValue.setSelectedItem((selectedItem != null) ? selectedItem.copy() : defaultPatientCategoryReturnValue);//as null should never been set in setSelectedItem
        spinnerValue.setElements(spinnerElements);
        return spinnerValue;
    }
}
