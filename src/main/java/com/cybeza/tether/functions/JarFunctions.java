package com.cybeza.tether.functions;

import com.cybeza.tether.data.ClassRenames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.gradle.api.GradleException;

/**
 * Rewrites the class names of the built jar of a loader project.
 */
public class JarFunctions {

    /**
     * ServiceLoader files, whose names and lines are class names.
     */
    private static final String SERVICES_FOLDER = "META-INF/services/";

    /**
     * Rewrites a built jar, the jar gets replaced in place.
     *
     * @return the amount of files that were updated.
     */
    public static int linkJar(File jarFile, ClassRenames renames) {
        // The three lists are kept index aligned, entry i of each describes the same file.
        List<String> names = new ArrayList<>();
        List<ZipEntry> originalEntries = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        int renamedFiles = 0;

        // The whole jar sits in memory so the jar can be replaced once every file is rewritten.
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();

                // Every entry is read, even unchanged ones, because the whole jar is rewritten.
                byte[] content = zipFile.getInputStream(entry).readAllBytes();
                byte[] renamedContent = renameContent(name, content, renames);
                String renamedName = renameEntryName(name, renames);
                // Identity comparison works because unchanged content is returned as the same
                // array.
                if (renamedContent != content || !renamedName.equals(name)) renamedFiles++;

                names.add(renamedName);
                originalEntries.add(entry);
                contents.add(renamedContent);
            }
        } catch (IOException ex) {
            throw new GradleException("[Tether] Unable to read " + jarFile.getPath() + ".", ex);
        }
        // An untouched jar is never rewritten, keeping its timestamp and bytes.
        if (renamedFiles == 0) return 0;

        writeJar(jarFile, names, originalEntries, contents);

        return renamedFiles;
    }

    // Rewrites an entry's content, only class files and service files name classes.
    private static byte[] renameContent(String name, byte[] content, ClassRenames renames) throws IOException {
        // Class files get their class references renamed.
        if (name.endsWith(".class")) return ClassFileFunctions.renameClasses(content, renames);

        // An interface's implementations are listed in a file named after it.
        if (name.startsWith(SERVICES_FOLDER) && !name.endsWith("/")) {
            String text = new String(content, StandardCharsets.UTF_8);
            String renamedText = RenameFunctions.renameReferences(text, renames);
            // Returns the original array so the caller's identity check counts it as unchanged.
            if (renamedText.equals(text)) return content;

            return renamedText.getBytes(StandardCharsets.UTF_8);
        }

        return content;
    }

    // Rewrites the entry name, for an implementation list that is named after its interface's class.
    private static String renameEntryName(String name, ClassRenames renames) {
        // Directory entries and non service entries keep their name.
        if (!name.startsWith(SERVICES_FOLDER) || name.endsWith("/")) return name;

        return SERVICES_FOLDER + RenameFunctions.renameReferences(name.substring(SERVICES_FOLDER.length()), renames);
    }

    // The rewritten jar keeps the timestamps of the built jar's entries.
    private static void writeJar(File jarFile, List<String> names, List<ZipEntry> originalEntries, List<byte[]> contents) {
        // Written beside the jar first, so a failed write leaves the built jar whole.
        File linkedFile = new File(jarFile.getPath() + ".tether");
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(linkedFile))) {
            for (int i = 0; i < names.size(); i++) {
                ZipEntry originalEntry = originalEntries.get(i);
                ZipEntry entry = new ZipEntry(names.get(i));
                // Only the time is carried over, the compression and other entry fields are chosen
                // anew.
                entry.setTime(originalEntry.getTime());

                output.putNextEntry(entry);
                output.write(contents.get(i));
                output.closeEntry();
            }
        } catch (IOException ex) {
            // The built jar is untouched still.
            linkedFile.delete();
            throw new GradleException("[Tether] Unable to write " + linkedFile.getPath() + ".", ex);
        }

        try {
            // Replaces the jar only after the full temporary jar is written.
            Files.move(linkedFile.toPath(), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new GradleException("[Tether] Unable to replace " + jarFile.getPath() + ".", ex);
        }
    }
}
