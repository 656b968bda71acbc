/*
 * Stand-in for the product maker's update manager library: the data of a patch's inf.xml.
 */
package com.adventnet.tools.update;

import java.util.Hashtable;

public class XmlData {

    private final String patchVersion;
    private final Hashtable<String, UpdateData> contextTable;

    XmlData(String patchVersion, Hashtable<String, UpdateData> contextTable) {
        this.patchVersion = patchVersion;
        this.contextTable = contextTable;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public Hashtable<String, UpdateData> getContextTable() {
        return contextTable;
    }
}
