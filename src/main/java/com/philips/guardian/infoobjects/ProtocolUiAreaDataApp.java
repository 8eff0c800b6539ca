/*
 * Groups an id, a title and the UI areas parsed from one ProtocolUiAreaList element; missing parts
 * keep an empty string or an empty list rather than null.
 */
package com.philips.guardian.infoobjects;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ProtocolUiAreaDataApp")
public class ProtocolUiAreaDataApp {

    @Element(name = "Id", required = false)
    public String id = "";

    @Element(name = "Title", required = false)
    public String title = "";

    @ElementList(name = "ProtocolUiAreaList", required = false)
    public List<ProtocolUiAreaApp> areaList = new ArrayList<>();
}
