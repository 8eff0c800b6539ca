/*
 * Holds Location choices and the selected one for a spinner, mapped by Simple XML to AllValues and
 * SelectedValue. Reading the elements sorts them and stores the sorted list back. After
 * getElements, the positions from getPositionOfSelectedItem therefore follow the sorted order. The
 * selection is matched to an entry by id.
 */
package com.philips.guardian.infoobjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

// This class is not decorated with an XmlRoot attribute.
public class LocationSpinnerValue extends SpinnerValue 
{
	@ElementList (name="AllValues", required=false, type=Location.class)
	private ArrayList<Location> elements = new ArrayList<>();

	@Element(name="SelectedValue", required=false, type=Location.class)
	private Location selectedItem = null;

	public LocationSpinnerValue( ) 
	{
	}

	public LocationSpinnerValue( ArrayList<Location> elements, Location selectedItem ) 
	{
		this.elements = elements;
		this.selectedItem = selectedItem;
	}

	@Override
	public ArrayList<SpinnerItem> getElements() 
	{
		// Each call re-sorts and replaces the backing list, which also changes the order that
		// toString and getPositionOfSelectedItem walk.
		return getAndUpdateElementsSorted();
	}

	// The sorted list becomes the backing list and is returned as is
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ArrayList<SpinnerItem> getAndUpdateElementsSorted() 
	{
		// Sorting a fresh list leaves the list passed to the constructor in its original order.
		ArrayList<Location> elementsSorted = new ArrayList<>();

		for (Location c : this.elements) 
		{
			elementsSorted.add(c);
		}

		// Sort names by name (case insensitive), except put the empty id first
		Collections.sort (elementsSorted, new Comparator<Location>(){
			// Equal ids are checked first and tie. Otherwise an entry whose id equals the constant
			// compared below sorts before every other entry. The remaining entries order by
			// lowercased name, so "Ward A" versus "ward b" compares "ward a" to "ward b" and gives
			// a negative result.
			@Override
			public int compare(Location location1, Location location2) 
			{
				if (location1.getId().equals(location2.getId()))
				{
					return 0;
				}
				else if (location1.getId().equals("00000000-0000-0000-0000-000000000000"))
				{
					return -1;
				}
				else if (location2.getId().equals("00000000-0000-0000-0000-000000000000"))
				{
					return 1;
				}

				// return the "smaller" element based on name comparison
				return location1.getName().toLowerCase().compareTo(location2.getName().toLowerCase());
			}
		});

		this.elements = elementsSorted;

		// The raw cast hands out the Location list as a list of SpinnerItem without copying it.
		return (ArrayList) elementsSorted;
	}

	@Override
	public Location getSelectedItem() {
		return selectedItem;
	}

	public String toString() 
	{
		// Returns "" when there is no selection or when a null entry precedes a match; otherwise
		// it returns the selection's label.
		for( Location spinnerItem : elements )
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
		// Returns -1 when there is no selection or no entry has the selection's id. Otherwise it
		// returns the index in the current order, which a later getElements call may change by
		// sorting.
		if(this.elements != null && this.selectedItem != null)
			return this.elements.indexOf(getSelectedItemInElements());

		return -1;
	}

	private Location getSelectedItemInElements()
	{
		for( Location item : elements )
		{
			if(item.getId().equals(selectedItem.getId()))
			{
				return item;
			}
		}

		return null;
	}

	@Override
	public void setElements(ArrayList<SpinnerItem> elements)
	{
		ArrayList<Location> typedElements = new ArrayList < >();

		for (SpinnerItem spinnerItem : elements )
		{
			if( spinnerItem instanceof Location )
			{
				Location dc = ( Location ) spinnerItem;
				typedElements.add( dc );
			}
		}

		this.elements = typedElements;
	}

	@Override
	public void setSelectedItem(SpinnerItem item)
	{
		// A null item is ignored, so the current selection stays in place.
		if(item != null)
			this.selectedItem = (Location) item;
	}

	@Override
	public SpinnerValue copy()
	{
		// The copy holds copied entries in their current order and a copied selection, or a new
		// Location when nothing is selected.
		SpinnerValue dc = new LocationSpinnerValue();

		ArrayList< SpinnerItem > newSpinnerItems = new ArrayList < >();

		Location newItem = new Location();

		for( Location item : elements )
		{
			newSpinnerItems.add( item.copy() );
		}

		dc.setSelectedItem( selectedItem != null ? selectedItem.copy() : newItem );
		dc.setElements( newSpinnerItems );

		return dc;
	}
}
