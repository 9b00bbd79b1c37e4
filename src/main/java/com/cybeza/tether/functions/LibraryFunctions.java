package com.cybeza.tether.functions;

import com.cybeza.tether.data.Library;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.gradle.api.GradleException;

/**
 * Reads the libraries a mod depends on.
 */
public class LibraryFunctions {

    /**
     * The libraries listed in tether_libraries of the mod's gradle.properties, as comma separated
     * group:modId entries.
     */
    public static List<Library> getLibraries(File rootDir, String modId, String minecraftVersion) {
        // Mutable, the caller may add to it.
        List<Library> libraries = new ArrayList<>();

        File propertiesFile = new File(rootDir, "gradle.properties");
        // A folder without gradle.properties has no libraries; this is not an error.
        if (!propertiesFile.isFile()) return libraries;

        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(propertiesFile)) {
            properties.load(input);
        } catch (IOException ex) {
            throw new GradleException("[Tether] Unable to read " + propertiesFile.getPath() + ".", ex);
        }

        // A missing tether_libraries splits into one empty entry, which the length check below
        // skips.
        for (String entry : properties.getProperty("tether_libraries", "").split(",")) {
            // Spaces around an entry are trimmed. The mod is matched by id alone, so
            // org.other:mymod is skipped too.
            String[] parts = entry.trim().split(":");
            // Blank entries and the mod itself are skipped.
            if (parts.length < 2 || parts[1].equals(modId)) continue;

            libraries.add(new Library(parts[1], parts[0], minecraftVersion));
        }

        return libraries;
    }
}
