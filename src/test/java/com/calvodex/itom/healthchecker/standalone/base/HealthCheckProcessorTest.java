/*
 * Checks that HealthCheckProcessor.executePatch, given a pack whose inf.xml names the QPM
 * pre-processor class, calls that pre-processor and reports its result. The pre-processor returns
 * whatever the result property holds, so 0 must come back as false. The props it received must
 * carry the context name taken from inf.xml.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zoho.tools.jartrackerppm.SilentPPMPreprocessor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class HealthCheckProcessorTest {

    @Test
    public void qpmValidationReturnsThePreProcessorsResult() throws Exception {
        Path ppm = Files.createTempFile("qpm", ".ppm");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(ppm))) {
            out.putNextEntry(new ZipEntry("inf.xml"));
            out.write(("<patch version=\"Q1\"><context name=\"OpManager\"><preinstall class=\"" + HealthCheckConstants.QPM_PRE_PROCESSOR_CLASS
                    + "\"><property name=\"result\" value=\"0\"/></preinstall></context></patch>").getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(HealthCheckProcessor.getInstance().executePatch(ppm.toString(), true));
        assertEquals("OpManager", SilentPPMPreprocessor.receivedProps.getProperty("context"));
    }
}
