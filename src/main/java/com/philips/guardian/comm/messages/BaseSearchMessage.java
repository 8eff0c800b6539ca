/*
 * Carries a search in both directions. The request side holds a search value and an optional
 * filter; the reply side holds a result code and patient, equipment or location results. Every one
 * of these is optional in the XML. Equipment results sit inside an EquipmentSearchResult object
 * that the getter unwraps and the setter creates on demand, while the other lists are stored and
 * returned as given. BarcodeSearchMessage extends this class and adds its own type field.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.resultcodes.SearchResultCode;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.infoobjects.search.EquipmentSearchResult;
import com.philips.guardian.infoobjects.search.PatientSearchResult;
import com.philips.guardian.infoobjects.search.SearchFilter;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "BaseSearchMessage")
public class BaseSearchMessage extends MessageBase implements Serializable {

    //region Members
    @Element(name = "SearchFilter", required = false)
    private SearchFilter searchFilter;

    @Element(name = "Result", required = false)
    private SearchResultCode searchResultCode;

    /**
     * Patient and location results are wrapped lists: each sits under its own named element rather
     * than inline.
     */
    @ElementList(name = "PatientSearchResults", required = false)
    private ArrayList<PatientSearchResult> patientSearchResults = null;

    /**
     * Held as a wrapper object rather than a list, so the XML nests the equipment results one
     * level inside EquipmentSearchResults.
     */
    @Element(name = "EquipmentSearchResults", required = false)
    private EquipmentSearchResult equipmentSearchResults = null;

    @ElementList(name = "LocationSearchResults", required = false)
    private ArrayList<Location> locationSearchResults = null;

    @Element(name = "SearchValue", required = false)
    private String searchValue;
    //endregion

    //region Constructor
    public BaseSearchMessage() {
    } // Simple xml needs default constructor

    /**
     * Calls the no-argument MessageBase constructor, so no client id is set on this path.
     */
    public BaseSearchMessage(String _searchValue) {
        super();
        this.searchValue = _searchValue;
    }
    //endregion

    //region Get/Set
    public String getSearchValue() {
        return this.searchValue;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    public SearchFilter getSearchFilter() {
        return this.searchFilter;
    }

    public void setSearchFilter(SearchFilter searchFilter) {
        this.searchFilter = searchFilter;
    }

    public SearchResultCode getSearchResultCode() {
        return this.searchResultCode;
    }

    public void setSearchResultCode(SearchResultCode searchResultCode) {
        this.searchResultCode = searchResultCode;
    }

    public ArrayList<PatientSearchResult> getPatientSearchResults() {
        return patientSearchResults;
    }

    public void setPatientSearchResult(ArrayList<PatientSearchResult> patientSearchResult) {
        this.patientSearchResults = patientSearchResult;
    }

    public ArrayList<Equipment> getEquipmentSearchResults() {
        // Returns null, not an empty list, when no equipment results were set or read. Otherwise
        // it returns whatever list the wrapper holds.
        if (this.equipmentSearchResults != null)
            return this.equipmentSearchResults.getResults();

        return null;
    }

    public void setEquipmentSearchResult(ArrayList<Equipment> equipment) {
        // Creates the wrapper on first use. Later calls then replace only its list and keep the
        // same wrapper.
        if (this.equipmentSearchResults == null)
            this.equipmentSearchResults = new EquipmentSearchResult();

        this.equipmentSearchResults.setResults(equipment);
    }

    public ArrayList<Location> getLocationSearchResults() {
        return locationSearchResults;
    }

    public void setLocationSearchResults(ArrayList<Location> locationSearchResults) {
        this.locationSearchResults = locationSearchResults;
    }
    //endregion
}
