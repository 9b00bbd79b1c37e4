package com.cybeza.tether.functions;

import com.cybeza.tether.data.Library;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;

/**
 * Declares the dependencies of a project on its libraries.
 */
public class DependencyFunctions {

    public static void addDependency(Project project, String configuration, Dependency dependency) {
        project.getDependencies().add(configuration, dependency);
    }

    /**
     * The library's artifact at the version the project sets, for example
     * com.cybeza:collective-fabric:1.0 with suffix -fabric and collective_version 1.0.
     */
    public static String getArtifactNotation(Project project, Library library, String suffix) {
        // A missing <modId>_version property gives an empty version, so the notation ends in a
        // bare colon, as in com.cybeza:lib-fabric:.
        String version = ProjectFunctions.getProperty(project, library.modId + "_version");

        return library.mavenGroup + ":" + library.modId + suffix + ":" + version;
    }
}
