/*
 * Stand-in for the product maker's update manager library: one line per log record, with its
 * parameters filled in, followed by the stack trace of its exception, if any.
 */
package com.adventnet.tools.update.installer.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringWriter line = new StringWriter();
        line.write(String.format("[%1$tF %1$tT.%1$tL]|%2$s|%3$s|%4$s%n", record.getMillis(), record.getLevel(), record.getLoggerName(), formatMessage(record)));
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(new PrintWriter(line));
        }
        return line.toString();
    }
}
