/*
 * Holds a list of Gender choices and the selected one for a spinner, serialized as
 * GenderComboBoxValue with the elements AllValues and SelectedValue. The SpinnerItem-typed
 * accessors convert between the base type and Gender: getElements copies into a new list, and
 * setElements keeps only Gender entries. The selection is matched to a list position by
 * PatientSex, not by identity, so a copied selection still finds its row.
 */
package com.philips.guardian.infoobjects;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root( name = "GenderComboBoxValue")
public class GenderSpinnerValue extends SpinnerValue
{
    @ElementList( name = "AllValues", required = false, type = Gender.class)
    private ArrayList< Gender > elements = new ArrayList<>();

    @Element(name = "SelectedValue", required = false, type = Gender.class)
    private Gender selectedItem = null;

    public GenderSpinnerValue()
    {

    }
    
    public GenderSpinnerValue(ArrayList<Gender> elements, Gender selectedItem)
    {
    	this.elements = elements;
    	this.selectedItem = selectedItem;
    }

    @Override
    public ArrayList<SpinnerItem> getElements() 
    {
        ArrayList<SpinnerItem> spinnerItems = new  ArrayList<SpinnerItem>();

        for( Gender spinnerItem : elements )
        {
            spinnerItems.add( spinnerItem );
        }

        return spinnerItems;
    }

    @Override
    public Gender getSelectedItem() {
        return selectedItem;
    }

    public String toString() 
    {
        // Returns "" when there is no selection or when a null entry comes before a match.
        // Otherwise it returns the selection's label, whether or not the selection is in the list.
        for( Gender spinnerItem : elements )
        {
            if ( spinnerItem == null || selectedItem == null )
            {
                return "";
            }

            if ( spinnerItem.equals( this.selectedItem ) )
            {
                return selectedItem.toString();
            }
        }

        return selectedItem != null ? selectedItem.toString() : "";
    }

    @Override
    public int getPositionOfSelectedItem() 
    {
    	// Returns -1 with no selection, and also when no entry shares the selection's PatientSex,
    	// because indexOf(null) then finds nothing. For example, a selection copied from the
    	// second entry matches by PatientSex and gives 1.
    	if(this.elements != null && this.selectedItem != null)
    		return this.elements.indexOf(getSelectedItemInElements());

        return -1;
    }
    
    private Gender getSelectedItemInElements()
    {
    	for( Gender item : elements )
        {
    		if(item.getPatientSex().equals(selectedItem.getPatientSex()))
    		{
    			return item;
    		}
        }
    	
    	return null;
    }

    @Override
    public void setElements(ArrayList<SpinnerItem> elements)
    {
        ArrayList<Gender> typedElements = new ArrayList < >();

        for (SpinnerItem spinnerItem : elements )
        {
            if( spinnerItem instanceof Gender )
            {
                Gender dc = ( Gender ) spinnerItem;
                typedElements.add( dc );
            }
        }

        this.elements = typedElements;
    }

    @Override
    public void setSelectedItem(SpinnerItem item)
    {
    	// A null item is ignored and the previous selection is kept; an item that is not a Gender
    	// throws ClassCastException.
    	if(item != null)
    		this.selectedItem = (Gender) item;
    }

    @Override
    public SpinnerValue copy()
    {
        // Deep copy: each entry and the selection are copied. With no selection, the copy gets a
        // blank Gender whose PatientSex reads as SexUnknown.
        SpinnerValue dc = new GenderSpinnerValue();

        ArrayList< SpinnerItem > newSpinnerItems = new ArrayList < >();

        Gender newItem = new Gender();

        for( Gender item : elements )
        {
            newSpinnerItems.add( item.copy() );
        }

        dc.setSelectedItem( selectedItem != null ? selectedItem.copy() : newItem );
        dc.setElements( newSpinnerItems );

        return dc;
    }
}
