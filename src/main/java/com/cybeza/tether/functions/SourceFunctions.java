package com.cybeza.tether.functions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.gradle.api.GradleException;

/**
 * Tells how a mod's source is laid out.
 */
public class SourceFunctions {

    /**
     * True when a src folder of one of the root's folders holds a file.
     */
    public static boolean hasSource(File rootDir) {
        // Only the root's direct folders are searched. A null listing, from a missing or
        // unreadable root, counts as no source.
        File[] folders = rootDir.listFiles(File::isDirectory);
        if (folders == null) return false;

        for (File folder : folders) {
            File sourceFolder = new File(folder, "src");
            if (!sourceFolder.isDirectory()) continue;

            // A src tree of empty folders counts as no source. The stream is closed because
            // Files.walk holds directory handles open.
            try (Stream<Path> paths = Files.walk(sourceFolder.toPath())) {
                if (paths.anyMatch(Files::isRegularFile)) return true;
            } catch (IOException ex) {
                throw new GradleException("[Tether] Unable to read " + sourceFolder.getPath() + ".", ex);
            }
        }

        return false;
    }

    /**
     * True when the project's src folder holds a source set ending in _common_<loader>.
     */
    public static boolean isSplitSource(File projectDir, String loader) {
        // The loader should be lowercased, as getLoader gives it. Names compare case-sensitively,
        // so main_common_fabric matches only fabric.
        File[] sourceSets = new File(projectDir, "src").listFiles(File::isDirectory);
        if (sourceSets == null) return false;

        for (File sourceSet : sourceSets) {
            if (sourceSet.getName().endsWith("_common_" + loader)) return true;
        }

        return false;
    }
}
