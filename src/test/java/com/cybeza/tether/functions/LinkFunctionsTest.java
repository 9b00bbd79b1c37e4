/*
 * Tests the link step that rewrites a loader project's built jar so that references to a library's
 * common classes point at the classes in the released library, along with the class-file and text
 * renaming under it. compile runs the JDK's compiler to produce real class files, and publish lays
 * some of them out as a local Maven repository. The linkBuiltJar test points each GradleStandIn
 * loader project at that repository, fires after-evaluate, writes the jar itself, and runs the
 * added jar action by hand while capturing Gradle's log. The other tests call ClassFileFunctions,
 * RenameFunctions and JarFunctions directly, with a ClassRenames built by renames().
 */
package com.cybeza.tether.functions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybeza.tether.data.ClassRenames;
import com.cybeza.tether.data.Library;
import com.cybeza.tether.stubs.GradleStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.internal.logging.events.LogEvent;
import org.gradle.internal.logging.events.OutputEventListener;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Linking a built jar to the released libraries, and the renaming rules it rests on.
 */
class LinkFunctionsTest {

    @TempDir
    File temp;

    // Compiles the sources, keyed by path, into a folder of class files.
    private File compile(String name, Map<String, String> sources) throws IOException {
        // Sources go under <name>-src and classes under <name>, both in the test's temp folder, so
        // that one test can compile several sets without clashes.
        File folder = new File(this.temp, name);
        List<String> arguments = new ArrayList<>(List.of("-d", folder.getPath()));
        for (Map.Entry<String, String> source : sources.entrySet()) {
            File file = new File(this.temp, name + "-src/" + source.getKey());
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), source.getValue());
            arguments.add(file.getPath());
        }
        // All sources go to one compiler run so that a class such as c.Impl can name
        // a.b.lib.Service; null streams use the standard ones, and a result of 0 means the
        // compiler reported no error.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
        return folder;
    }

    private static void writeJar(File jarFile, Map<String, byte[]> entries) throws IOException {
        jarFile.getParentFile().mkdirs();
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(jarFile))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue());
            }
        }
    }

    // Publishes the folder's class files as com.cybeza:<artifact>:1.0 in a maven repository.
    private static void publish(File repository, String artifact, File classes, String... paths) throws IOException {
        // A TreeMap keeps the entries in path order, so the jar's layout does not depend on
        // argument order.
        Map<String, byte[]> entries = new TreeMap<>();
        for (String path : paths) entries.put(path, Files.readAllBytes(new File(classes, path).toPath()));
        // The folder follows Maven's group/artifact/version layout with a jar and a minimal pom,
        // which is what Gradle needs to resolve com.cybeza:<artifact>:1.0 from a file repository.
        File folder = new File(repository, "com/cybeza/" + artifact + "/1.0");
        writeJar(new File(folder, artifact + "-1.0.jar"), entries);
        Files.writeString(new File(folder, artifact + "-1.0.pom").toPath(), "<project><modelVersion>4.0.0</modelVersion><groupId>com.cybeza</groupId><artifactId>" + artifact + "</artifactId><version>1.0</version></project>");
    }

    private static ClassRenames renames(String... names) {
        ClassRenames renames = new ClassRenames();
        // Names come in pairs, the old internal name at an even index and the new one after it; an
        // odd count runs past the end and throws. Every rename set gets the single root a/b/lib/.
        for (int i = 0; i < names.length; i += 2) renames.internalNames.put(names[i], names[i + 1]);
        renames.roots.add("a/b/lib/");
        return renames;
    }

    @Test
    void linkBuiltJarRenamesCommonReferences() throws Exception {
        File mod = new File(this.temp, "mymod-1.20.1");
        // Forge gets a main_common_forge source set, which makes it a split source loader; Common
        // and Fabric get empty folders.
        for (String folder : List.of("Common", "Fabric", "Forge/src/main_common_forge")) new File(mod, folder).mkdirs();
        // The lib_version override of 1.0 matches the version that publish writes.
        GradleStandIn gradle = new GradleStandIn(mod, false, Map.of("lib_version", "1.0"));

        File classes = compile("classes", Map.of(
                "a/b/lib/Service.java", "package a.b.lib; public interface Service { class Default implements Service {} }",
                "a/b/lib_common_fabric/Service.java", "package a.b.lib_common_fabric; public interface Service {}",
                "c/Impl.java", "package c; public class Impl implements a.b.lib.Service {}"));
        File repository = new File(this.temp, "repository");
        // lib-common holds the a.b.lib classes, while the released lib artifact holds only
        // a/b/lib_common_fabric/Service.
        publish(repository, "lib-common", classes, "a/b/lib/Service.class", "a/b/lib/Service$Default.class");
        publish(repository, "lib", classes, "a/b/lib_common_fabric/Service.class");

        List<Library> libraries = List.of(new Library("lib", "com.cybeza", "1.20.1"));
        for (Project project : gradle.loaderProjects) {
            // Each loader project resolves from the file repository made above.
            project.getRepositories().maven(maven -> maven.setUrl(repository.toURI()));
            LinkFunctions.linkBuiltJar(project, project.getName().toLowerCase(), libraries);
        }
        Task jar = gradle.root.project(":Fabric").getTasks().getByName("jar");
        // The count is taken before afterEvaluate because the link action is expected to appear
        // only then.
        int jarActions = jar.getActions().size();
        gradle.afterEvaluate();

        // Common projects and split source loaders get no link action.
        assertEquals(jarActions, gradle.root.project(":Common").getTasks().getByName("jar").getActions().size());
        assertEquals(jarActions, gradle.root.project(":Forge").getTasks().getByName("jar").getActions().size());
        assertEquals(jarActions + 1, jar.getActions().size());
        // The test writes the jar task's output itself instead of running the task, with one class
        // that implements a.b.lib.Service and a service file named after that interface.
        File builtJar = jar.getOutputs().getFiles().getSingleFile();
        writeJar(builtJar, Map.of(
                "c/Impl.class", Files.readAllBytes(new File(classes, "c/Impl.class").toPath()),
                "META-INF/services/a.b.lib.Service", "c.Impl\n".getBytes(StandardCharsets.UTF_8)));

        // Gradle's log events are read as they pass.
        StringBuilder log = new StringBuilder();
        // The cast holds only when Gradle's own slf4j binding is the one on the classpath; the old
        // listener goes back in finally so that later logging reaches the console.
        OutputEventListenerBackedLoggerContext logging = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
        OutputEventListener console = logging.getOutputEventListener();
        logging.setOutputEventListener(event -> log.append(event instanceof LogEvent logEvent ? logEvent.getMessage() : ""));
        try {
            // The link action is taken to be the last one added to the jar task.
            jar.getActions().get(jar.getActions().size() - 1).execute(jar);
        } finally {
            logging.setOutputEventListener(console);
        }

        // The two updated files are c/Impl.class and the service file.
        assertTrue(log.toString().contains("[Tether] Linked " + builtJar.getName() + " to the released lib (2 files updated)."), log.toString());
        try (ZipFile zipFile = new ZipFile(builtJar)) {
            // ISO_8859_1 maps each byte to one char, so ASCII class names in the constant pool can
            // be searched as text.
            String classText = new String(zipFile.getInputStream(zipFile.getEntry("c/Impl.class")).readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(classText.contains("a/b/lib_common_fabric/Service") && !classText.contains("a/b/lib/Service"));
            // The service file's name is renamed as well as class references.
            assertTrue(zipFile.getEntry("META-INF/services/a.b.lib_common_fabric.Service") != null);
        }
    }

    @Test
    void classFileWalkKeepsThePoolAligned() throws Exception {
        // A long and a double each take two pool slots, the references around them still rename.
        File classes = compile("pool", Map.of(
                "a/b/lib/Thing.java", "package a.b.lib; public class Thing {}",
                "a/b/lib_common_fabric/Thing.java", "package a.b.lib_common_fabric; public class Thing {}",
                "c/User.java", "package c; public class User { public static final long L = 1L << 40; public static final double D = 0.5;"
                        + " public static String name() { return a.b.lib.Thing.class.getName() + L + D; } }"));
        // L and D are static final constants, so their ConstantValue attributes put a Long and a
        // Double entry in User's pool, each taking two slots.
        File userClass = new File(classes, "c/User.class");
        ClassRenames renames = renames("a/b/lib/Thing", "a/b/lib_common_fabric/Thing");
        Files.write(userClass.toPath(), ClassFileFunctions.renameClasses(Files.readAllBytes(userClass.toPath()), renames));

        // The null parent limits loading to the classes folder and the boot classes, so c.User
        // must now find a.b.lib_common_fabric.Thing there, and it does because both Thing classes
        // were compiled into that folder.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()}, null)) {
            // The expected text is the renamed class name, then 1L << 40 = 1099511627776, then
            // 0.5.
            assertEquals("a.b.lib_common_fabric.Thing10995116277760.5", loader.loadClass("c.User").getMethod("name").invoke(null));
        }

        // An unknown tag stops the walk.
        byte[] unknownTag = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 61, 0, 2, 99};
        // The walk is expected to fail with an IOException instead of giving back the bytes
        // unchanged.
        assertThrows(IOException.class, () -> ClassFileFunctions.renameClasses(unknownTag, renames));
    }

    @Test
    void referencesAreRenamedByTheirWholeName() {
        // X and X$Inner each get their own entry, so the nested class is renamed by its own pair,
        // not by a prefix match on X.
        ClassRenames renames = renames("a/b/lib/X", "a/b/lib_common_fabric/X", "a/b/lib/X$Inner", "a/b/lib_common_fabric/X$Inner");

        assertEquals("(La/b/lib_common_fabric/X;La/b/lib_common_fabric/X$Inner;)V", RenameFunctions.renameReferences("(La/b/lib/X;La/b/lib/X$Inner;)V", renames));
        // Dotted names are renamed as well as the slash form used in descriptors.
        assertEquals("new a.b.lib_common_fabric.X()", RenameFunctions.renameReferences("new a.b.lib.X()", renames));
        // A member after the class name is not part of it.
        assertEquals("import static a.b.lib_common_fabric.X.run;", RenameFunctions.renameReferences("import static a.b.lib.X.run;", renames));
        // A longer name is another class.
        assertEquals("a/b/lib/XY", RenameFunctions.renameReferences("a/b/lib/XY", renames));
    }

    @Test
    void jarWithNothingToRenameIsUntouched() throws IOException {
        File jarFile = new File(this.temp, "other.jar");
        writeJar(jarFile, Map.of("META-INF/services/a.b.other.X", "a.b.other.Y\n".getBytes(StandardCharsets.UTF_8)));
        // A fixed time in the past makes any rewrite of the file visible through lastModified.
        jarFile.setLastModified(1_000_000_000_000L);
        byte[] before = Files.readAllBytes(jarFile.toPath());

        // linkJar gives the number of updated files, 0 here, because neither the entry name nor
        // its text holds a/b/lib/X.
        assertEquals(0, JarFunctions.linkJar(jarFile, renames("a/b/lib/X", "a/b/lib_common_fabric/X")));
        assertArrayEquals(before, Files.readAllBytes(jarFile.toPath()));
        assertEquals(1_000_000_000_000L, jarFile.lastModified());
    }
}
