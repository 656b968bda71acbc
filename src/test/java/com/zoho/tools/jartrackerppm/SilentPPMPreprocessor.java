package com.zoho.tools.jartrackerppm;

import java.util.Properties;

/* The test's QPM pre-processor: returns the result its pack's inf.xml asks for. */
public class SilentPPMPreprocessor {

    public static Properties receivedProps = null;

    public Integer install(Properties props) {
        receivedProps = props;
        // A missing or non-numeric result makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(props.getProperty("result"));
    }
}
