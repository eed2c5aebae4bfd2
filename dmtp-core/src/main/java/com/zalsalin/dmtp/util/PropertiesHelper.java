/*
 * Loads a properties file, then serves typed lookups from it. load must run before any getter,
 * because the getters read the properties field, which stays null until then. A missing key falls
 * back to the default turned into a string, which is then parsed like a stored value.
 */
package com.zalsalin.dmtp.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesHelper
{
    private static final Log log = LogFactory.getLog(PropertiesHelper.class);

    private Properties properties;

    public boolean load(final String configFileName)
    {
        // A fresh table is made before the file is opened, so when the file is missing the getters
        // simply return their defaults.
        properties = new Properties();
        try
        {
            FileInputStream fis = new FileInputStream(configFileName);
            properties.load(fis);
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            // A missing file is signalled only by returning false, with no log entry.
            return false;
        }
        catch (IOException e)
        {
            log.debug(e);
            return false;
        }

        return true;
    }


    public String getStringValue(final String key, final String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    public boolean getBooleanValue(final String key, final boolean defaultValue)
    {
        final String value = properties.getProperty(key,
                                                    String.valueOf(defaultValue));
        // parseBoolean gives true only for "true" in any letter case, so a malformed value reads
        // as false.
        return Boolean.parseBoolean(value);
    }

    public long getLongValue(final String key, final long defaultValue)
    {
        final String value = properties.getProperty(key,
                                                    String.valueOf(defaultValue));
        // The default applies only when the key is absent; a stored value such as "10s" throws
        // NumberFormatException.
        return Long.parseLong(value);
    }

    public int getIntValue(final String key, final int defaultValue)
    {
        final String value = properties.getProperty(key,
                                                    String.valueOf(defaultValue));
        // Values beyond int range, such as "3000000000", throw NumberFormatException.
        return Integer.parseInt(value);
    }
}
