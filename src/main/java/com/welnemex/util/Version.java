/*
 * Immutable holder for a description, a version string and a name, with an SDK constant that
 * describes this library and has an empty description.
 */
package com.welnemex.util;

public class Version {
    private final String descr;
    private final String version;
    private final String name;

    public Version(String descr, String version, String name) {
        this.descr = descr;
        this.version = version;
        this.name = name;
    }

    public String getDescription() {
        return descr;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public static final Version SDK = new Version("", "12.2.5",
            "Variable-Color-SDK");
}
