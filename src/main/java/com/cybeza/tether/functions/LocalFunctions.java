package com.cybeza.tether.functions;

import com.cybeza.tether.TetherLocal;
import com.cybeza.tether.data.Library;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySubstitutions;
import org.gradle.api.artifacts.ModuleDependency;
import org.gradle.api.initialization.Settings;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.ExtraPropertiesExtension;

/**
 * Substitutes the released libraries for their local builds.
 */
public class LocalFunctions {

    /**
     * Loader folder names as written in the library settings, lowercased for module names.
     */
    static final String[] LOADER_FOLDERS = new String[]{"Common", "Fabric", "Forge", "NeoForge"};

    // The extra property holding the included loader folders of all local libraries.
    private static final String LOCAL_LOADERS_PROPERTY = "tetherLocalLoaders";

    // The library a project without source of its own includes locally.
    private static final String EMPTY_PROJECT_LIBRARY = "collective";

    private static final Logger LOGGER = Logging.getLogger(TetherLocal.class);

    /**
     * Needs both tether_local set to true and dependencies toggled on.
     */
    public static boolean isEnabled(Settings settings) {
        return SettingsFunctions.getProperty(settings, "tether_local").equals("true")
                && SettingsFunctions.isToggledOn(settings, "tether_dependencies");
    }

    public static void includeLocalLibraries(Settings settings) {
        String modId = SettingsFunctions.getProperty(settings, "mod_id");
        String minecraftVersion = SettingsFunctions.getMinecraftVersion(settings);

        // All the loader folders included across the libraries.
        List<String> localLoaders = new ArrayList<>();

        // A project with no source of its own also includes the collective library.
        boolean emptyProject = !SourceFunctions.hasSource(settings.getRootDir());

        List<Library> libraries = LibraryFunctions.getLibraries(settings.getRootDir(), modId, minecraftVersion);
        // Added after loading so an empty project still gets it locally.
        if (emptyProject) libraries.add(new Library(EMPTY_PROJECT_LIBRARY, "", minecraftVersion));

        for (Library library : libraries) {
            File localFolder = getLocalFolder(settings.getRootDir(), library);
            // Never include this build in itself.
            if (isSameFolder(localFolder, settings.getRootDir())) continue;

            String librarySettings = readSettings(localFolder);

            // Without Tether's local plugin the released library is used, an empty project skips it silently.
            if (!librarySettings.contains("com.cybeza.tether.local")) {
                if (emptyProject) continue;

                LOGGER.lifecycle("[Tether] tether_local is on, but there's no " + localFolder.getName() + " folder with Tether's local plugin next to this one. Using the released " + library.modId + " instead.");
                continue;
            }

            // Only the loader folders the library's settings include.
            List<String> loaderFolders = getIncludedLoaderFolders(localFolder, librarySettings);
            for (String loaderFolder : loaderFolders) {
                // Stored as normalized absolute paths so isLocal can compare by string.
                localLoaders.add(getLocalLoaderKey(localFolder, loaderFolder));
            }

            // The library's loader modules are substituted by the included build's projects.
            settings.includeBuild(localFolder, includedBuild -> includedBuild.dependencySubstitution(substitutions -> substituteLoaders(substitutions, library, loaderFolders)));
            LOGGER.lifecycle("[Tether] Using the " + library.modId + " source from " + localFolder.getName() + ".");
        }

        // Stored for the projects that get evaluated after this point.
        settings.getGradle().getExtensions().getExtraProperties().set(LOCAL_LOADERS_PROPERTY, localLoaders);
    }

    /**
     * False when includeLocalLibraries never ran for this Gradle build.
     */
    public static boolean isLocal(Project project, Library library) {
        ExtraPropertiesExtension extraProperties = project.getGradle().getExtensions().getExtraProperties();
        if (!extraProperties.has(LOCAL_LOADERS_PROPERTY)) return false;

        List<?> localLoaders = (List<?>) extraProperties.get(LOCAL_LOADERS_PROPERTY);

        // Keyed on the project's name as the loader folder, so it must equal that folder name
        // exactly.
        return localLoaders.contains(getLocalLoaderKey(getLocalFolder(project.getRootDir(), library), project.getName()));
    }

    public static void addLocalLibrary(Project project, String loader, Library library) {
        // Absent in the built and published jar.
        DependencyFunctions.addDependency(project, "compileOnly", getLocalDependency(project, loader, library));

        if (loader.equals("common")) return;

        // Other loaders also get it at runtime and for test compilation.
        DependencyFunctions.addDependency(project, "runtimeOnly", getLocalDependency(project, loader, library));
        DependencyFunctions.addDependency(project, "testCompileOnly", getLocalDependency(project, loader, library));
    }

    public static List<Library> getReleasedLibraries(Project project, List<Library> libraries) {
        List<Library> releasedLibraries = new ArrayList<>();
        for (Library library : libraries) {
            if (!isLocal(project, library)) releasedLibraries.add(library);
        }

        return releasedLibraries;
    }

    public static String getCapability(String modId, String loader) {
        // For example mod id collective and loader fabric give
        // com.cybeza.tether:collective-fabric-local.
        return "com.cybeza.tether:" + modId + "-" + loader + "-local";
    }

    public static String getLocalGroup(String modId) {
        return "com.cybeza.tether.local." + modId;
    }

    // A dependency on the local variant of a library's loader.
    private static ModuleDependency getLocalDependency(Project project, String loader, Library library) {
        String loaderArtifact = DependencyFunctions.getArtifactNotation(project, library, "-" + loader);

        // Requiring the local capability selects the local variant.
        ModuleDependency dependency = (ModuleDependency) project.getDependencies().create(loaderArtifact);
        dependency.capabilities(capabilities -> capabilities.requireCapability(getCapability(library.modId, loader)));

        return dependency;
    }

    private static File getLocalFolder(File rootDir, Library library) {
        // The library's folder next to this project.
        return new File(rootDir.getParentFile(), library.modId + "-" + library.minecraftVersion);
    }

    // The absolute, normalized path of a library's loader folder.
    private static String getLocalLoaderKey(File localFolder, String loaderFolder) {
        return new File(localFolder, loaderFolder).toPath().toAbsolutePath().normalize().toString();
    }

    private static boolean isSameFolder(File folder, File otherFolder) {
        return folder.toPath().toAbsolutePath().normalize().equals(otherFolder.toPath().toAbsolutePath().normalize());
    }

    private static String readSettings(File localFolder) {
        File settingsFile = new File(localFolder, "settings.gradle");
        // No settings file is treated as no local plugin.
        if (!settingsFile.isFile()) return "";

        try {
            return Files.readString(settingsFile.toPath());
        } catch (IOException ex) {
            throw new GradleException("[Tether] Unable to read " + settingsFile.getPath() + ".", ex);
        }
    }

    // The loader folders named in the library's settings that exist in its folder.
    private static List<String> getIncludedLoaderFolders(File localFolder, String librarySettings) {
        List<String> loaderFolders = new ArrayList<>();

        for (String loaderFolder : LOADER_FOLDERS) {
            // Matched only as a quoted string, either quote style.
            boolean included = librarySettings.contains("\"" + loaderFolder + "\"") || librarySettings.contains("'" + loaderFolder + "'");

            // A name in settings without its folder on disk is left out.
            if (included && new File(localFolder, loaderFolder).isDirectory()) loaderFolders.add(loaderFolder);
        }

        return loaderFolders;
    }

    // Substitutes each loader module of the library with the included build's project.
    private static void substituteLoaders(DependencySubstitutions substitutions, Library library, List<String> loaderFolders) {
        for (String loaderFolder : loaderFolders) {
            // For example NeoForge substitutes the module ending in -neoforge with project
            // :NeoForge.
            String loader = loaderFolder.toLowerCase();

            substitutions.substitute(substitutions.module(library.mavenGroup + ":" + library.modId + "-" + loader)).using(substitutions.project(":" + loaderFolder));
        }
    }
}
