package com.cybeza.tether.functions;

import org.gradle.api.Project;

/**
 * Reads what a project is and what it sets.
 */
public class ProjectFunctions {

    /**
     * The lowercased loader folder the project is, an empty string for any other project.
     */
    public static String getLoader(Project project) {
        // The name must match exactly, case included; only the returned value is lowercased.
        for (String loaderFolder : LocalFunctions.LOADER_FOLDERS) {
            if (project.getName().equals(loaderFolder)) return loaderFolder.toLowerCase();
        }

        return "";
    }

    /**
     * Callers can't tell a missing property from one set to an empty string.
     */
    public static String getProperty(Project project, String key) {
        // A missing property reads as an empty string, never null.
        Object value = project.findProperty(key);
        if (value == null) return "";

        return value.toString();
    }
}
