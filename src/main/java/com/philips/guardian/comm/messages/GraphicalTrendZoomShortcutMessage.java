/*
 * Holds the zoom shortcuts offered for the graphical trend view, read from XML by the Simple
 * framework, together with a default shortcut index and a zoom factor.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.ZoomShortcut;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "GraphicalTrendZoomShortcutMessage")
public class GraphicalTrendZoomShortcutMessage extends MessageBase {
    @Element(name = "Revision", required = false)
    private String revision = "1.0";

    @Element(name = "DefaultShortcutIndex", required = false)
    protected Integer defaultShortcutIndex;

    @Element(name = "ZoomFactorInPercent", required = false)
    protected float zoomFactorInPercent;

    /**
     * Inline means each ZoomShortcut element sits directly under the root with no wrapping list
     * element; when none are present, the field stays null.
     */
    @ElementList(entry = "ZoomShortcut", inline = true, required = false)
    protected List<ZoomShortcut> zoomShortcuts = null;

    /*
     * for serialization
     */
    public GraphicalTrendZoomShortcutMessage() {
    }

    public GraphicalTrendZoomShortcutMessage(String id) {
        super(id);
    }

    public String getRevision() {
        return revision;
    }

    /**
     * Creates the list on first use, so callers always get a non-null list that they can read or
     * fill in place.
     */
    public List<ZoomShortcut> getZoomShortcuts() {
        if (this.zoomShortcuts == null) {
            this.zoomShortcuts = new ArrayList<ZoomShortcut>();
        }

        return this.zoomShortcuts;
    }

    public Integer getDefaultZoomShortcutIndex() {
        return defaultShortcutIndex;
    }

    public float getZoomFactorInPercent() {
        return zoomFactorInPercent;
    }
}
