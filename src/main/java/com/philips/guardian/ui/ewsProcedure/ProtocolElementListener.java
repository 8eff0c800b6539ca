/*
 * Callback through which view holders pass a selected or edited protocol element upward.
 */
package com.philips.guardian.ui.ewsProcedure;

import com.philips.guardian.infoobjects.ProtocolUiAreaApp;

public interface ProtocolElementListener {
    void onItemSelected(ProtocolUiAreaApp pui);
}
