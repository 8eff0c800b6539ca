/*
 * Describes one area of a protocol UI read from XML: its id, element type, position and size in
 * percent, minimum size and rank, plus the element it shows. Fields start with defaults (an empty
 * id, the Unknown type, -1 for each number and null data) that stay when the matching XML element
 * is missing, so a -1 can also come from an absent value.
 */
package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "ProtocolUiAreaApp")
public class ProtocolUiAreaApp {

    @Element(name = "Id", required = false)
    public String id = "";

    @Element(name = "Type", required = false)
    public CdsProtocolEnums.ProtocolUiElementTypes elementType = CdsProtocolEnums.ProtocolUiElementTypes.Unknown;

    @Element(name = "PercentX", required = false)
    public int percentX = -1;

    @Element(name = "PercentY", required = false)
    public int percentY = -1;

    @Element(name = "MinHeight", required = false)
    public int minHeight = -1;

    @Element(name = "MinWidth", required = false)
    public int minWidth = -1;

    @Element(name = "PercentHeight", required = false)
    public int percentHeight = -1;

    @Element(name = "PercentWidth", required = false)
    public int percentWidth = -1;

    @Element(name = "Rank", required = false)
    public int rank = -1;

    /**
     * The XML tag name picks the concrete class, e.g. a ProtocolElementTimer tag yields a
     * ProtocolElementTimer instance; data stays null when none of the seven tags is present.
     */
    @ElementUnion({@Element(name = "ProtocolElementEwsNumeric", type = ProtocolElementEwsNumeric.class, required = false),
            @Element(name = "ProtocolElementNumeric", type = ProtocolElementNumeric.class, required = false),
            @Element(name = "ProtocolElementIcon", type = ProtocolElementIcon.class, required = false),
            @Element(name = "ProtocolElementSoftKeys", type = ProtocolElementSoftKeys.class, required = false),
            @Element(name = "ProtocolElementText", type = ProtocolElementText.class, required = false),
            @Element(name = "ProtocolElementTimer", type = ProtocolElementTimer.class, required = false),
            @Element(name = "ProtocolElementWave", type = ProtocolElementWave.class, required = false)})
    public ProtocolElementBase data = null;
}
