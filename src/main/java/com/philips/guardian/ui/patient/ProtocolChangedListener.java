package com.philips.guardian.ui.patient;

import com.philips.guardian.infoobjects.Protocol;

/**
 * Lets two protocol spinners keep their entry lists in step when the selection of either one
 * changes.
 */
public interface ProtocolChangedListener {

    /**
     * Whenever a protocol is changed this method is called which in turn can be
     * used to modify a different spinner. This method should also be called
     * into the protocol spinner, when a spinner change event occurs itself.
     *
     * @param selectedProtocol      Newly selected protocol
     * @param preSelectedProtocol   Value selected before changing the modified entry
     */
   void onProtocolChanged(Protocol selectedProtocol, Protocol preSelectedProtocol);
}
