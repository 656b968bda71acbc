/*
 * Stand-in for the product maker's update manager library: one context of a patch's inf.xml.
 * The pre-install array holds four items per class: its file path, the patch entries to extract,
 * the class-path entries under the server home, and its Properties (null when it has none).
 */
package com.adventnet.tools.update;

public class UpdateData {

    private final Object[] preInstallArray;

    UpdateData(Object[] preInstallArray) {
        this.preInstallArray = preInstallArray;
    }

    public Object[] getPreInstallArray() {
        return preInstallArray;
    }
}
