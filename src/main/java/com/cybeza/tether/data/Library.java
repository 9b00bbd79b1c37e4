package com.cybeza.tether.data;

/**
 * A library that a mod depends on.
 */
public class Library {

    /**
     * Names the library's artifacts and its folder next to the mod.
     */
    public String modId;
    /**
     * Group of the library's artifacts, the part before the colon in a tether_libraries entry.
     */
    public String mavenGroup;
    /**
     * The second half of the library's folder name.
     */
    public String minecraftVersion;

    public Library(String modId, String mavenGroup, String minecraftVersion) {
        this.modId = modId;
        this.mavenGroup = mavenGroup;
        this.minecraftVersion = minecraftVersion;
    }
}
