package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Root;

/**
 * Adds no fields; equality and hashing come from ProtocolElementBase.
 */
@Root
public class ProtocolElementIcon extends ProtocolElementBase {

    // currently no members in Icon relatively to base class

}
