/*
 * Stand-in for the product maker's update manager library: prints to the real console, even when
 * System.out has been redirected into the log.
 */
package com.adventnet.tools.update.installer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ConsoleOut {

    private static final PrintStream CONSOLE = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void println(String message) {
        CONSOLE.println(message);
    }
}
