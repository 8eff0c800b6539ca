package com.philips.guardian.ui.patient;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.philips.guardian.infoobjects.Protocol;
import com.philips.guardian.infoobjects.SpinnerItem;
import com.philips.guardian.infoobjects.SpinnerValue;

import java.util.ArrayList;

/**
 * Each spinner's listener is expected to be the other protocol spinner. A selection here removes
 * that protocol from the other spinner and gives it back the protocol selected before.
 */
public class ProtocolSpinner extends PatientEditSpinner implements ProtocolChangedListener {

    private ProtocolChangedListener protocolChangedListener;

    /**
     * Starts at 0, so a selection callback for position 0 is ignored until another position has
     * been chosen.
     */
    private int currentItem;

    private Protocol previousSelectedSpinnerValue;

    void setProtocolChangedListener (ProtocolChangedListener listener) {
            this.protocolChangedListener = listener;
    }

    ProtocolSpinner(Spinner spinner, TextView label, View container, SpinnerValue value) {
        super(spinner, label, container, value);


        if (getSpinner() != null) {
            getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Repeated callbacks for the position already handled are ignored, so the
                    // other spinner is not updated twice.
                    if (currentItem == i) {
                        return;
                    }
                    //save selected protocol before selecting new one
                    previousSelectedSpinnerValue = (Protocol) ProtocolSpinner.this.value.getSelectedItem();
                    //first select new protocol
                    ProtocolSpinner.this.value.setSelectedItem((Protocol) adapterView.getItemAtPosition(i));
                    //then use current and previous protocol to update other spinner as well
                    protocolChangedListener.onProtocolChanged((Protocol) ProtocolSpinner.this.value.getSelectedItem(),
                            previousSelectedSpinnerValue);
                    // Updated only after the listener has run.
                    currentItem = i;

                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * This method synchronizes the two protocol spinners that are used in the views.
     * When a new protocol was selected in its own spinner it is removed from this spinner (if
     * not the empty standard value). In addition the previously selected protocol
     * is added to this spinner (if not already listed and not the standard value).
     *
     * @param newProtocol       Protocol to be removed from spinner entries.
     *
     * @param oldProtocol       Protocol to be added to spinner entries.
     *
     */
    @Override
    public synchronized void onProtocolChanged(Protocol newProtocol, Protocol oldProtocol) {
        //ignore null values and unchanged protocols
        if (oldProtocol == null || newProtocol==null || newProtocol.getId().equals(oldProtocol.getId())) {
            // A null on either side or an unchanged id leaves the entries as they are.
            return;
        }

        // The standard entry is never removed here and never added back below, so it always stays
        // in both spinners.
        removeProtocolById(newProtocol);

        //Add old protocol to the list of entries (if not standard and not already in list)
        if (!oldProtocol.getId().equals("00000000-0000-0000-0000-000000000000") && !containsById(oldProtocol)) {
            // A returned protocol is appended at the end, so its former position is not kept.
            spinnerEntries.add(oldProtocol);
        }

        //Must be called to refresh the array adapter data
        super.invalidateEntries();
    }

    /**
     * Checks whether the spinner entries contain a protocol with the same ID
     *
     * @param protocol       Protocol to look for.
     *
     */
    private boolean containsById(Protocol protocol) {
        // Every entry is cast to Protocol, so all entries must be Protocol instances.
        for (SpinnerItem spinnerItem : spinnerEntries) {
            if (((Protocol)spinnerItem).getId().equals(protocol.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a protocol from the entries with the given protocol ID, except it is the
     * empty standard value
     *
     * @param protocol       Protocol to be removed from the spinner entries.
     *
     */
    private synchronized void removeProtocolById(Protocol protocol) {

        //Remove newProtocol from the list of entries
        ArrayList<SpinnerItem> entries = new ArrayList<>(spinnerEntries);
        // Iterates over a copy so entries can be removed from spinnerEntries during the loop.
        // Every entry with a matching id is removed.
        for (SpinnerItem spinnerItem : entries) {
            if ((spinnerItem != null)
                    && (((Protocol) spinnerItem).getId().equals(protocol.getId()))
                    && (!((Protocol) spinnerItem).getId().equals("00000000-0000-0000-0000-000000000000"))) {
                spinnerEntries.remove(spinnerItem);
            }
        }
    }
}
