/*
 * Holds a spinner's list of patient categories and the selected category, mapped to XML under its
 * own root with both parts optional. Callers read the list as generic SpinnerItems through
 * getElements and replace it through setElements, which keeps only PatientCategory entries. The
 * selection is matched back to a list position by category value rather than by object identity.
 * copy builds a separate instance from element copies.
 */
package com.philips.guardian.infoobjects;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "PatientCategoryComboBoxValue")
public class PatientCategorySpinnerValue extends SpinnerValue {

    @ElementList(name = "AllValues", type = PatientCategory.class, required = false)
    private ArrayList<PatientCategory> elements;
    @Element(name = "SelectedValue", type = PatientCategory.class, required = false)
    private PatientCategory selectedItem;

    public PatientCategorySpinnerValue() {
        this.elements = new ArrayList<>();
        this.selectedItem = null;
    }

    /**
     * Stores the given list reference as is, so later changes made to that list by the caller show
     * through here.
     */
    public PatientCategorySpinnerValue(ArrayList<PatientCategory> elements, PatientCategory selectedItem) {
        this.elements = elements;
        this.selectedItem = selectedItem;
    }

    @Override
    public ArrayList<SpinnerItem> getElements() {
        // Builds a fresh list on each call, so adding to or removing from the returned list leaves
        // the stored categories unchanged.
        ArrayList<SpinnerItem> items = new ArrayList<>();
        for (SpinnerItem item : elements) {
            items.add(item);
        }
        return items;
    }

    @Override
    public PatientCategory getSelectedItem() {
        return selectedItem;
    }

    @Override
    public String toString() {
        // Returns "" as soon as an entry is null or nothing is selected; otherwise it returns the
        // selection's text at the first equal entry. With an empty list the loop is skipped and
        // the fallback below decides, e.g. no entries and a selected category give that category's
        // text.
        for (PatientCategory element : elements) {
            if (element != null && selectedItem != null) {
                if (element.equals(selectedItem)) {
                    return selectedItem.toString();
                }
            } else {
                return "";
            }
        }
        // last resort. Patient category was not set to any category and is null. Same result like selected category is set.
        return (selectedItem != null) ? selectedItem.toString() : "";
    }

    @Override
    public int getPositionOfSelectedItem() {
        int position = -1;
        if (null != elements && null != selectedItem) {
            // Finds the entry with the same category, then takes its index, e.g. list [A, B, C]
            // and a selected copy of B give 1.
            position = (elements.indexOf(getSelectedItemInElements()));
        }

        return position;
    }

    private PatientCategory getSelectedItemInElements() {
        PatientCategory selectedItemFromElements = null;
        for (PatientCategory element : elements) {
            if (element.getCategory().equals(selectedItem.getCategory())) {
                selectedItemFromElements = element;
                break;
            }
        }
        return selectedItemFromElements;
    }

    @Override
    public void setElements(ArrayList<SpinnerItem> elements) {
        ArrayList<PatientCategory> allCategories = new ArrayList<>();
        for (SpinnerItem item : elements) {
            if (item instanceof PatientCategory) {
                allCategories.add((PatientCategory) item);
            }
        }
        this.elements = allCategories;
    }

    @Override
    public void setSelectedItem(SpinnerItem selectedItem) {
        // A null argument is ignored and the previous selection stays in place.
        if (selectedItem != null) {
            this.selectedItem = (PatientCategory) selectedItem;
        }
    }

    @Override
    public SpinnerValue copy() {
        SpinnerValue spinnerValue = new PatientCategorySpinnerValue();
        ArrayList<SpinnerItem> spinnerElements = new ArrayList<>();
        PatientCategory defaultPatientCategoryReturnValue = new PatientCategory();
        for (PatientCategory element: elements) {
            spinnerElements.add(element.copy());
        }
        spinnerValue.setSelectedItem((selectedItem != null) ? selectedItem.copy() : defaultPatientCategoryReturnValue);//as null should never been set in setSelectedItem
        spinnerValue.setElements(spinnerElements);
        return spinnerValue;
    }
}
