/*
 * Runs the DatabaseConfigUtil tool in a separate JVM on the test classpath and checks the ORMLite
 * config it writes for PhoneEntry. Because the process starts in a temporary folder, its res/raw
 * path resolves there, and the file it writes, res/raw/json_ormlite_config.txt, can be read back.
 */
package com.dortarix.whocallsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class DatabaseConfigUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheConfigOfPhoneEntryIntoResRaw() throws Exception {
        File raw = new File(folder.getRoot(), "res/raw");
        // The tool writes into this folder, so it has to exist before the tool runs.
        assertTrue(raw.mkdirs());

        Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "JalroLor.src.DatabaseConfigUtil")
                .directory(folder.getRoot()).redirectErrorStream(true).start();
        // Standard error is merged into this stream and read fully before waitFor; it also becomes
        // the assertion message when the exit code is not 0.
        String output = new String(tool.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(output, 0, tool.waitFor());

        String config = new String(Files.readAllBytes(new File(raw, "json_ormlite_config.txt").toPath()), "UTF-8");
        // The embedded newlines require the keys to sit on adjacent lines, not just to appear
        // somewhere in the file.
        assertTrue(config.contains("dataClass=com.dortarix.whocallsme.PhoneEntry\ntableName=PhoneEntry\n"));
        assertTrue(config.contains("fieldName=id\ngeneratedId=true\n"));
        assertTrue(config.contains("fieldName=phoneNumber\n"));
        assertTrue(config.contains("fieldName=date\n"));
    }
}
