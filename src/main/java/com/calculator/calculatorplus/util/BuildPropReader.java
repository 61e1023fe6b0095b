/*
 * Reads the system build.prop from Environment.getRootDirectory() into a Properties object on each
 * load() call, and answers lookups with a caller-supplied default for missing keys. Any
 * IOException from opening or parsing the file propagates to the caller of load().
 */
package com.calculator.calculatorplus.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildPropReader {

    private final Properties properties;

    private BuildPropReader() throws IOException {
        properties = new Properties();
        FileInputStream fis = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        properties.load(fis);
        fis.close();
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public static BuildPropReader load() throws IOException {
        return new BuildPropReader();
    }
}
