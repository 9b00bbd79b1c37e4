/*
 * Pairs a library's mod id with its released jars, which LinkLibrariesAction passes to
 * RenameFunctions to work out the class renames.
 */
package com.cybeza.tether.data;

import org.gradle.api.file.FileCollection;

/**
 * The released jars of a library, resolved lazily.
 */
public class LibraryJars {

    public String modId;
    /**
     * LinkFunctions resolves this from the "-common" artifact, and the merged jar from the
     * artifact with no suffix.
     */
    public FileCollection commonJar;
    public FileCollection mergedJar;

    public LibraryJars(String modId, FileCollection commonJar, FileCollection mergedJar) {
        this.modId = modId;
        this.commonJar = commonJar;
        this.mergedJar = mergedJar;
    }
}
