/*
 * Checks that PropertiesHelper.load reports whether a properties file was read, and that each
 * typed getter returns the given default when the file is missing and the file's value when it is
 * present. Each file is created under the TemporaryFolder rule, so nothing outlives the test.
 */
package com.zalsalin.dmtp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesHelperTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PropertiesHelper helper = new PropertiesHelper();

    @Test
    public void missingFileGivesTheDefaults()
    {
        assertFalse(helper.load(new File(folder.getRoot(), "dmtp.properties").getPath()));
        assertEquals("none", helper.getStringValue("text", "none"));
        assertEquals(7, helper.getIntValue("int", 7));
        assertEquals(8L, helper.getLongValue("long", 8L));
        assertTrue(helper.getBooleanValue("flag", true));
    }

    @Test
    public void presentFileGivesItsValues() throws IOException
    {
        File file = folder.newFile("dmtp.properties");
        // 5000000000 is above the int range, so only the long getter can return it, and the
        // upper-case TRUE must still read as true against a default of false.
        Files.write(file.toPath(), "text=hello\nint=42\nlong=5000000000\nflag=TRUE\n".getBytes());
        assertTrue(helper.load(file.getPath()));
        assertEquals("hello", helper.getStringValue("text", "none"));
        assertEquals(42, helper.getIntValue("int", 7));
        assertEquals(5000000000L, helper.getLongValue("long", 8L));
        assertTrue(helper.getBooleanValue("flag", false));
    }
}
