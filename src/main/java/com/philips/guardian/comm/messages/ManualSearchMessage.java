/*
 * Marks a base search message as a manual search, optionally seeded with a search value.
 */
package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Root;

@Root(name = "ManualSearchMessage")
public class ManualSearchMessage extends BaseSearchMessage {

    public ManualSearchMessage() {
    }

    public ManualSearchMessage(String searchValue) {
        setSearchValue(searchValue);
    }
}
