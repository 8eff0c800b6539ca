/*
 * Holds PacedMode choices and the selected one for a spinner, serialized as
 * PatPacedModeComboBoxValue with the elements AllValues and SelectedValue. getElements returns a
 * fresh SpinnerItem list, and setElements keeps only PacedMode entries. The selection is located
 * in the list by its PatPacedMode rather than by identity.
 */
package com.philips.guardian.infoobjects;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root( name = "PatPacedModeComboBoxValue")
public class PacedModeSpinnerValue extends SpinnerValue 
{
    @ElementList(name="AllValues", required=false, type=PacedMode.class)
    private ArrayList<PacedMode> elements = new ArrayList<>();

    @Element(name="SelectedValue", required=false, type=PacedMode.class)
    private PacedMode selectedItem = null;

    public PacedModeSpinnerValue( ) 
    {
 
    }

    @Override
    public ArrayList<SpinnerItem> getElements() 
    {
        ArrayList<SpinnerItem> spinnerItems = new  ArrayList<SpinnerItem>();

        for( PacedMode spinnerItem : elements )
        {
            spinnerItems.add( spinnerItem );
        }

        return spinnerItems;
    }

    @Override
    public PacedMode getSelectedItem() {
        return selectedItem;
    }

    /**
     * Returns "" when there is no selection or when a null entry precedes a match; otherwise it
     * returns the selection's label.
     */
    public String toString() 
    {
        for( PacedMode spinnerItem : elements )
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
        // Only the list is checked here. A missing selection makes getSelectedItemInElements
        // return null, so indexOf gives -1.
        if(this.elements != null)
            return this.elements.indexOf(getSelectedItemInElements());

        return -1;
    }
    
    private PacedMode getSelectedItemInElements()
    {
    	if(selectedItem == null)
    		return null;

    	for( PacedMode item : elements )
        {
    		// Compares by PatPacedMode, so with entries NotPaced and PacedGen, a copied PacedGen
    		// selection gives position 1. An entry whose mode is null makes this call throw.
    		if(item.getPacedMode().equals(selectedItem.getPacedMode()))
    		{
    			return item;
    		}
        }
    	
    	return null;
    }

    @Override
    public void setElements(ArrayList<SpinnerItem> elements)
    {
        ArrayList<PacedMode> typedElements = new ArrayList < >();

        for (SpinnerItem spinnerItem : elements )
        {
            if( spinnerItem instanceof PacedMode )
            {
                PacedMode dc = ( PacedMode ) spinnerItem;
                typedElements.add( dc );
            }
        }

        this.elements = typedElements;
    }

    @Override
    public void setSelectedItem(SpinnerItem item)
    {
    	// A null item is ignored; an item that is not a PacedMode throws ClassCastException.
    	if(item != null)
    		this.selectedItem = (PacedMode) item;
    }

    @Override
    public SpinnerValue copy()
    {
        // Copies the entries and the selection; an absent selection becomes a blank PacedMode
        // whose mode is null.
        SpinnerValue dc = new PacedModeSpinnerValue();

        ArrayList< SpinnerItem > newSpinnerItems = new ArrayList < >();

        PacedMode newItem = new PacedMode();

        for( PacedMode item : elements )
        {
            newSpinnerItems.add( item.copy() );
        }

        dc.setSelectedItem( selectedItem != null ? selectedItem.copy() : newItem );
        dc.setElements( newSpinnerItems );

        return dc;
    }
}
