package com.cybeza.tether.actions;

import com.cybeza.tether.data.ClassRenames;
import com.cybeza.tether.data.LibraryJars;
import com.cybeza.tether.functions.JarFunctions;
import com.cybeza.tether.functions.RenameFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.Task;

/**
 * Links the built jar of a loader project to the released libraries.
 */
public class LinkLibrariesAction implements Action<Task> {

    /**
     * The loader whose built jar is linked.
     */
    private String loader;
    private List<LibraryJars> libraryJarsList;

    /**
     * The list is kept as given, its jars resolve only once the action runs.
     */
    public LinkLibrariesAction(String loader, List<LibraryJars> libraryJarsList) {
        this.loader = loader;
        this.libraryJarsList = libraryJarsList;
    }

    /**
     * Runs after the final jar task, so the jar on disk is the finished one.
     */
    @Override
    public void execute(Task task) {
        // Nothing to link when no class has to be renamed.
        ClassRenames renames = RenameFunctions.getClassRenames(this.loader, this.libraryJarsList);
        // Checked first so no jar is opened when there is nothing to rename.
        if (renames.internalNames.isEmpty()) return;

        // Just referenced in the log.
        List<String> libraryNames = new ArrayList<>();
        for (LibraryJars libraryJars : this.libraryJarsList) libraryNames.add(libraryJars.modId);

        // A task can output several files, each qualifying jar is rewritten on its own.
        for (File outputFile : task.getOutputs().getFiles()) {
            String fileName = outputFile.getName();
            // Only the built jars, the sources jar is left as it is.
            if (!outputFile.isFile() || !fileName.endsWith(".jar") || fileName.endsWith("-sources.jar")) continue;

            int renamedFiles = JarFunctions.linkJar(outputFile, renames);
            // Unchanged jars are skipped silently, only rewritten ones are logged.
            if (renamedFiles == 0) continue;

            task.getLogger().lifecycle("[Tether] Linked " + fileName + " to the released " + String.join(", ", libraryNames) + " (" + renamedFiles + " files updated).");
        }
    }
}
