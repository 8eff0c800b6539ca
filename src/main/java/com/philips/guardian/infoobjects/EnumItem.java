/*
 * Plain public-field record mapped to the XML element EnumItem. Every element is optional, so a
 * field missing from the XML keeps its Java default of 0 or null.
 */
package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root( name = "EnumItem")
public class EnumItem
{
    /**
     * A CategoryIndex value read from XML must fit in a short.
     */
    @Element ( name = "CategoryIndex",required = false)
    public short categoryIndex;

    @Element ( name = "CategoryLabel",required = false)
    public String categoryLabel;

    @Element ( name = "ChoiceIndex",required = false)
    public int choiceIndex;

    @Element ( name = "CategoryNlsCode",required = false)
    public long categoryNlsCode;

    @Element ( name = "ExportId",required = false)
    public long exportId;

    @Element ( name = "ObjIdx",required = false)
    public int objIdx;

    @Element ( name = "Label",required = false)
    public String label;

    @Element ( name = "StringAsBigEndian",required = false)
    public String stringAsBigEndian;
}
