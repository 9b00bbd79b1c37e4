/*
 * Drives TetherLocal through GradleStandIn over mod folders made in a JUnit temp folder. The tests
 * check which sibling library builds get included, what an included build publishes, and which
 * local dependencies the loader projects declare, and they also call LibraryFunctions and
 * SourceFunctions directly. mod() lays out mymod-1.20.1, which lists com.cybeza:lib at version
 * 2.0, beside lib-1.20.1, whose settings apply the local plugin, and each test appends its own
 * switches to the mod's properties. apply() builds the projects from that folder and fires the
 * settings phase, after which a test reads the recorded included builds and the root Gradle's
 * extra properties.
 */
package com.cybeza.tether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybeza.tether.data.Library;
import com.cybeza.tether.functions.LibraryFunctions;
import com.cybeza.tether.functions.LocalFunctions;
import com.cybeza.tether.functions.SourceFunctions;
import com.cybeza.tether.stubs.GradleStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.ModuleDependency;
import org.gradle.api.attributes.Usage;
import org.gradle.api.capabilities.Capability;
import org.gradle.jvm.tasks.Jar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin through TetherLocal on the Gradle stand-in, its local dependencies, and the rules local mode rests on.
 */
class TetherLocalTest {

    /**
     * JUnit gives each test a fresh folder, so the mod and its library folders from one test never
     * leak into another; within one test, though, repeated mod() calls write into the same folder.
     */
    @TempDir
    File workspace;

    /**
     * Parent folders are made first so that a nested path such as Fabric/src/main/java/A.java can
     * be written in one call; Files.writeString replaces an existing file, which lets a second
     * mod() call or a later write overwrite the earlier text.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    // A mod folder with a Common and a Fabric folder, beside a library folder that applies Tether.
    private File mod(String properties) throws IOException {
        // The folder name lib-1.20.1 pairs the listed library's modId with the mod's
        // minecraft_version, and its Common and Fabric projects are the two that the tests expect
        // to be substituted.
        write(new File(this.workspace, "lib-1.20.1/settings.gradle"), "plugins { id 'com.cybeza.tether.local' }\ninclude 'Common', 'Fabric'\n");
        new File(this.workspace, "lib-1.20.1/Common").mkdirs();
        new File(this.workspace, "lib-1.20.1/Fabric").mkdirs();

        File mod = new File(this.workspace, "mymod-1.20.1");
        // lib_version=2.0 is where the 2.0 in localLibraryDependencies comes from; the caller's
        // text goes last so that it can add switches such as tether_local or tether_enabled.
        write(new File(mod, "gradle.properties"), "mod_id=mymod\nminecraft_version=1.20.1\ntether_libraries=com.cybeza:lib\nlib_version=2.0\n" + properties);
        // One regular file under a folder's src makes SourceFunctions.hasSource true for the mod;
        // modWithoutSourceIncludesCollective deletes it to turn that off.
        write(new File(mod, "Fabric/src/main/java/A.java"), "class A {}\n");
        // An empty Common folder is still a directory, so GradleStandIn makes a Common project for
        // it.
        new File(mod, "Common").mkdirs();
        return mod;
    }

    /**
     * No overrides are passed, so only the mod's gradle.properties sets the switches; included
     * chooses whether the settings' Gradle reports a parent, as an included build's does.
     */
    private static GradleStandIn apply(File mod, boolean included) throws IOException {
        GradleStandIn gradle = new GradleStandIn(mod, included, Map.of());
        gradle.apply();
        return gradle;
    }

    /**
     * tetherLocalLoaders lives in the root Gradle's extra properties; if it is absent, the plugin
     * recorded no local loader folders.
     */
    private static boolean hasLocalLoaders(GradleStandIn gradle) {
        return gradle.root.getGradle().getExtensions().getExtraProperties().has("tetherLocalLoaders");
    }

    @Test
    void offSwitchDoesNothing() throws IOException {
        // tether_enabled=false is expected to win over tether_local=true, leaving no included
        // builds and no loader list.
        GradleStandIn gradle = apply(mod("tether_local=true\ntether_enabled=false\n"), false);

        assertEquals(List.of(), gradle.includedBuilds);
        assertFalse(hasLocalLoaders(gradle));
    }

    @Test
    void includedBuildPublishesLocalElements() throws IOException {
        File mod = mod("");
        // docs becomes a project that is not a loader folder, which the last assertion uses.
        new File(mod, "docs").mkdirs();
        // GradleStandIn is built by hand instead of through apply so that addMixinsToJar exists
        // before the plugin runs; the jar is expected to depend on that task.
        GradleStandIn gradle = new GradleStandIn(mod, true, Map.of());
        Project fabric = gradle.root.project(":Fabric");
        fabric.getTasks().register("addMixinsToJar");
        gradle.apply();

        assertEquals("com.cybeza.tether.local.mymod", fabric.getGroup());
        Jar jar = (Jar) fabric.getTasks().getByName("tetherLocalJar");
        assertEquals("tether-local", jar.getArchiveClassifier().get());
        assertEquals(new File(mod, "Fabric/build/tether"), jar.getDestinationDirectory().get().getAsFile());
        assertTrue(jar.getTaskDependencies().getDependencies(jar).contains(fabric.getTasks().getByName("addMixinsToJar")));

        Configuration elements = fabric.getConfigurations().getByName("tetherLocalElements");
        assertTrue(elements.isCanBeConsumed());
        assertFalse(elements.isCanBeResolved());
        assertEquals(Usage.JAVA_RUNTIME, elements.getAttributes().getAttribute(Usage.USAGE_ATTRIBUTE).getName());
        Capability capability = elements.getOutgoing().getCapabilities().iterator().next();
        // The capability name joins mod_id, the lowercased loader and -local, giving
        // mymod-fabric-local; the version is Gradle's default unspecified because no project
        // version is set.
        assertEquals("com.cybeza.tether:mymod-fabric-local:unspecified", capability.getGroup() + ":" + capability.getName() + ":" + capability.getVersion());
        assertEquals(jar.getArchiveFile().get().getAsFile(), elements.getOutgoing().getArtifacts().getFiles().getSingleFile());

        // Only loader projects get a local variant.
        assertNull(gradle.root.project(":docs").getTasks().findByName("tetherLocalJar"));
    }

    @Test
    void localModeIncludesLibraries() throws IOException {
        GradleStandIn gradle = apply(mod("tether_local=true\n"), false);

        // The folder name comes first, then one module line per loader project of the library,
        // each artifact named modId-lowercased project, Common before Fabric.
        assertEquals(List.of("lib-1.20.1", "  module com.cybeza:lib-common using project :Common", "  module com.cybeza:lib-fabric using project :Fabric"), gradle.includedBuilds);
        File library = new File(this.workspace, "lib-1.20.1");
        // The loader list holds the paths of the library's loader folders, not project paths.
        assertEquals(List.of(new File(library, "Common").getPath(), new File(library, "Fabric").getPath()), gradle.root.getGradle().getExtensions().getExtraProperties().get("tetherLocalLoaders"));
    }

    @Test
    void localModeSkipsWhatItCannotInclude() throws IOException {
        // A library folder without the plugin is not included.
        File mod = mod("tether_local=true\n");
        // Rewriting settings.gradle without the plugins block is what keeps lib-1.20.1 from being
        // included.
        write(new File(this.workspace, "lib-1.20.1/settings.gradle"), "include 'Common', 'Fabric'\n");
        assertEquals(List.of(), apply(mod, false).includedBuilds);

        // Dependencies toggled off include nothing.
        GradleStandIn gradle = apply(mod("tether_local=true\ntether_dependencies=false\n"), false);
        // The mod() call above writes the plugin line back into lib-1.20.1's settings, so this
        // empty result comes only from tether_dependencies=false.
        assertEquals(List.of(), gradle.includedBuilds);
        assertFalse(hasLocalLoaders(gradle));
    }

    @Test
    void modWithoutSourceIncludesCollective() throws IOException {
        File mod = mod("tether_local=true\n");
        // Deleting the only file leaves Fabric/src/main/java as an empty folder, and hasSource
        // counts only regular files, so the mod now has no source.
        new File(mod, "Fabric/src/main/java/A.java").delete();
        write(new File(this.workspace, "collective-1.20.1/settings.gradle"), "plugins { id 'com.cybeza.tether.local' }\ninclude 'Fabric'\n");
        new File(this.workspace, "collective-1.20.1/Fabric").mkdirs();

        // collective-1.20.1 is expected to be included even though tether_libraries does not list
        // it.
        assertTrue(apply(mod, false).includedBuilds.contains("collective-1.20.1"));
    }

    @Test
    void localLibraryDependencies() throws IOException {
        // The plugin is never applied here, so addLocalLibrary is tested on bare projects that
        // only have the java plugin.
        GradleStandIn gradle = new GradleStandIn(mod(""), false, Map.of());
        Library library = new Library("lib", "com.cybeza", "1.20.1");
        for (Project project : gradle.loaderProjects) LocalFunctions.addLocalLibrary(project, project.getName().toLowerCase(), library);

        // Fabric is expected to get the artifact on compileOnly, runtimeOnly and testCompileOnly,
        // while Common gets it only on compileOnly; each requires the lib-<loader>-local
        // capability, which matches the form an included build publishes in
        // includedBuildPublishesLocalElements.
        String fabric = "com.cybeza:lib-fabric:2.0 requiring com.cybeza.tether:lib-fabric-local";
        assertEquals(List.of("compileOnly " + fabric, "runtimeOnly " + fabric, "testCompileOnly " + fabric), declared(gradle.root.project(":Fabric")));
        assertEquals(List.of("compileOnly com.cybeza:lib-common:2.0 requiring com.cybeza.tether:lib-common-local"), declared(gradle.root.project(":Common")));
    }

    private static List<String> declared(Project project) {
        List<String> lines = new ArrayList<>();
        for (Configuration configuration : project.getConfigurations()) {
            for (Dependency dependency : configuration.getDependencies()) {
                // Every declared dependency must be a ModuleDependency with at least one requested
                // capability, or the cast or get(0) fails the test.
                Capability capability = ((ModuleDependency) dependency).getRequestedCapabilities().get(0);
                lines.add(configuration.getName() + " " + dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion() + " requiring " + capability.getGroup() + ":" + capability.getName());
            }
        }
        return lines;
    }

    @Test
    void onlyLibrariesIncludedLocallyAreNotReleased() throws IOException {
        Project fabric = apply(mod("tether_local=true\n"), false).root.project(":Fabric");
        // getLibraries reads the mod folder's gradle.properties through the project's root
        // directory and gives the single entry for lib.
        List<Library> libraries = LibraryFunctions.getLibraries(fabric.getRootDir(), "mymod", "1.20.1");
        assertTrue(LocalFunctions.isLocal(fabric, libraries.get(0)));
        assertEquals(List.of(), LocalFunctions.getReleasedLibraries(fabric, libraries));

        // Without local mode every library is released.
        Project releasedFabric = apply(mod(""), false).root.project(":Fabric");
        // Library has no equals, so this passes only if getReleasedLibraries gives back the very
        // same Library objects, in order.
        assertEquals(libraries, LocalFunctions.getReleasedLibraries(releasedFabric, libraries));
    }

    @Test
    void librariesFromGradleProperties() throws IOException {
        File mod = new File(this.workspace, "mod");
        // The mod folder has not been made yet, so there is no gradle.properties and the result is
        // an empty list.
        assertEquals(List.of(), LibraryFunctions.getLibraries(mod, "mymod", "1.20.1"));

        // Entries are trimmed, so the spaces around org.other:mymod do not matter; that entry is
        // dropped because its modId equals mymod, even though its group differs.
        write(new File(mod, "gradle.properties"), "tether_libraries=com.cybeza:collective, org.other:mymod ,com.cybeza:lib\n");
        List<String> libraries = new ArrayList<>();
        for (Library library : LibraryFunctions.getLibraries(mod, "mymod", "1.20.1")) libraries.add(library.mavenGroup + ":" + library.modId + ":" + library.minecraftVersion);
        // Each minecraftVersion is the 1.20.1 argument, not a value read from the file.
        assertEquals(List.of("com.cybeza:collective:1.20.1", "com.cybeza:lib:1.20.1"), libraries);
    }

    @Test
    void sourceLayout() throws IOException {
        File mod = new File(this.workspace, "mod");
        File fabric = new File(mod, "Fabric");
        new File(fabric, "src/main/java").mkdirs();
        // The src/main/java folder exists but holds no file, so hasSource is still false.
        assertFalse(SourceFunctions.hasSource(mod));
        write(new File(fabric, "src/main/java/A.java"), "class A {}\n");
        assertTrue(SourceFunctions.hasSource(mod));

        // Only main exists under src, and main does not end in _common_fabric.
        assertFalse(SourceFunctions.isSplitSource(fabric, "fabric"));
        new File(fabric, "src/main_common_fabric").mkdirs();
        assertTrue(SourceFunctions.isSplitSource(fabric, "fabric"));
        // main_common_fabric ends in _common_fabric, not _common_forge.
        assertFalse(SourceFunctions.isSplitSource(fabric, "forge"));
    }
}
