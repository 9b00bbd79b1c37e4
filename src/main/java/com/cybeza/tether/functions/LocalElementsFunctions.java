package com.cybeza.tether.functions;

import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.attributes.Bundling;
import org.gradle.api.attributes.Category;
import org.gradle.api.attributes.LibraryElements;
import org.gradle.api.attributes.Usage;
import org.gradle.api.file.DuplicatesStrategy;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.jvm.tasks.Jar;

/**
 * Gives each project a published variant that points to the local build instead of the released artifacts.
 */
public class LocalElementsFunctions {

    public static void addLocalElements(Gradle gradle) {
        // Each loader project gets its own local variant.
        gradle.allprojects(project -> {
            // Projects without a loader are skipped.
            String loader = ProjectFunctions.getLoader(project);
            if (loader.equals("")) return;

            // The local variants are published under a group of their own.
            project.setGroup(LocalFunctions.getLocalGroup(ProjectFunctions.getProperty(project, "mod_id")));

            // Waits for the java plugin, which provides the source sets used below.
            project.getPluginManager().withPlugin("java", javaPlugin -> addLocalElements(project, loader));
        });
    }

    // The released variants aren't turned off, a local variant is added on top.
    private static void addLocalElements(Project project, String loader) {
        String modId = ProjectFunctions.getProperty(project, "mod_id");
        SourceSet main = project.getExtensions().getByType(SourceSetContainer.class).getByName(SourceSet.MAIN_SOURCE_SET_NAME);

        // The compiled classes only.
        TaskProvider<Jar> localJar = project.getTasks().register("tetherLocalJar", Jar.class, jar -> {
            jar.from(main.getOutput());
            jar.getArchiveClassifier().set("tether-local");
            jar.getDestinationDirectory().set(project.getLayout().getBuildDirectory().dir("tether"));
            // Duplicate paths in the outputs keep the first copy.
            jar.setDuplicatesStrategy(DuplicatesStrategy.EXCLUDE);

            // Reuses the regular jar's manifest so the local jar matches it.
            jar.manifest(manifest -> manifest.from(project.getTasks().named("jar", Jar.class).get().getManifest()));

            // Runs after the addMixinsToJar task when the project has one.
            jar.dependsOn(project.provider(() -> getMixinTasks(project)));
        });

        ObjectFactory objects = project.getObjects();
        project.getConfigurations().create("tetherLocalElements", configuration -> {
            // Consumable only, it exposes the local jar to other builds.
            configuration.setCanBeConsumed(true);
            configuration.setCanBeResolved(false);

            configuration.attributes(attributes -> {
                // The same attributes as a runtime library jar, so a consumer's resolution can
                // select it.
                attributes.attribute(Usage.USAGE_ATTRIBUTE, objects.named(Usage.class, Usage.JAVA_RUNTIME));
                attributes.attribute(Category.CATEGORY_ATTRIBUTE, objects.named(Category.class, Category.LIBRARY));
                attributes.attribute(LibraryElements.LIBRARY_ELEMENTS_ATTRIBUTE, objects.named(LibraryElements.class, LibraryElements.JAR));
                attributes.attribute(Bundling.BUNDLING_ATTRIBUTE, objects.named(Bundling.class, Bundling.EXTERNAL));
            });

            // The capability a local dependency requires, at the project's version.
            configuration.getOutgoing().capability(LocalFunctions.getCapability(modId, loader) + ":" + project.getVersion());
            // The local jar is registered lazily and built only when a consumer needs it.
            configuration.getOutgoing().artifact(localJar);
        });
    }

    // The addMixinsToJar task, if the project has one.
    private static List<Object> getMixinTasks(Project project) {
        // An empty list makes the dependency a no-op.
        if (!project.getTasks().getNames().contains("addMixinsToJar")) return List.of();

        return List.of(project.getTasks().named("addMixinsToJar"));
    }
}
