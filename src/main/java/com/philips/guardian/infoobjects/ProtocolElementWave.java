package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Root;

/**
 * Adds no fields; equality and hashing come from ProtocolElementBase.
 */
@Root
public class ProtocolElementWave extends ProtocolElementBase {

    // currently no members in Wave relatively to base class

}
