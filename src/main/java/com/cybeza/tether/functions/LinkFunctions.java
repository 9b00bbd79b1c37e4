package com.cybeza.tether.functions;

import com.cybeza.tether.actions.LinkLibrariesAction;
import com.cybeza.tether.data.Library;
import com.cybeza.tether.data.LibraryJars;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.FileCollection;

/**
 * Links the built jars of loader projects to the released libraries.
 */
public class LinkFunctions {

    /**
     * Adds the linking of the released libraries to the task that builds the loader's final jar.
     */
    public static void linkBuiltJar(Project project, String loader, List<Library> libraries) {
        // Common jars aren't linked, only loader jars are.
        if (loader.equals("common")) return;
        // Split source loaders are skipped as well.
        if (SourceFunctions.isSplitSource(project.getProjectDir(), loader)) return;

        // Resolved lazily, a released jar is only downloaded when it is needed.
        List<LibraryJars> libraryJarsList = new ArrayList<>();
        for (Library library : libraries) {
            // The common and merged artifacts are both prepared per library, only the ones used
            // get downloaded.
            FileCollection commonJar = getArtifactFile(project, DependencyFunctions.getArtifactNotation(project, library, "-common"));
            FileCollection mergedJar = getArtifactFile(project, DependencyFunctions.getArtifactNotation(project, library, ""));

            libraryJarsList.add(new LibraryJars(library.modId, commonJar, mergedJar));
        }
        LinkLibrariesAction linkLibrariesAction = new LinkLibrariesAction(loader, libraryJarsList);

        // Added after evaluation, once the project's jar tasks exist.
        project.afterEvaluate(evaluatedProject -> {
            String taskName = getFinalJarTaskName(evaluatedProject);

            // doLast so linking runs on the jar the task just produced.
            evaluatedProject.getTasks().named(taskName).configure(task -> task.doLast(linkLibrariesAction));
        });
    }

    // A detached configuration resolves a released jar.
    private static FileCollection getArtifactFile(Project project, String notation) {
        Configuration configuration = project.getConfigurations().detachedConfiguration(project.getDependencies().create(notation));
        // Only the library's own jar, none of its dependencies.
        configuration.setTransitive(false);

        return configuration;
    }

    // The task that builds the project's final jar.
    private static String getFinalJarTaskName(Project project) {
        Set<String> taskNames = project.getTasks().getNames();
        if (taskNames.contains("remapJar")) return "remapJar";
        if (taskNames.contains("reobfJar")) return "reobfJar";

        return "jar";
    }
}
