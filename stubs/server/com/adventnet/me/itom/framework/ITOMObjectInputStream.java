/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: a plain ObjectInputStream that records the class it is expected to read.
 */
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ITOMObjectInputStream extends ObjectInputStream {

    private String className = null;

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
