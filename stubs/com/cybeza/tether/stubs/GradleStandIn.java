/*
 * A stand-in for Gradle, which can't be had on these machines. It is no part of the plugin: Gradle's own
 * ProjectBuilder makes the real projects of a mod folder, and a Settings proxy answers only what
 * TetherLocal asks of the settings, recording the included builds instead of building them.
 */
package com.cybeza.tether.stubs;

import com.cybeza.tether.TetherLocal;
import com.cybeza.tether.data.Library;
import com.cybeza.tether.functions.LibraryFunctions;
import com.cybeza.tether.functions.LinkFunctions;
import com.cybeza.tether.functions.LocalFunctions;
import com.cybeza.tether.functions.ProjectFunctions;
import com.cybeza.tether.functions.SettingsFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySubstitutions;
import org.gradle.api.artifacts.ModuleDependency;
import org.gradle.api.artifacts.component.ComponentSelector;
import org.gradle.api.initialization.ConfigurableIncludedBuild;
import org.gradle.api.initialization.Settings;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Plays Gradle for a mod folder: its root project, a child project for each folder, and its settings.
 */
public class GradleStandIn {

    /**
     * The folder's gradle.properties with the overrides, every project's extra properties.
     */
    public final Map<String, String> properties = new HashMap<>();
    public final Project root;
    public final List<Project> loaderProjects = new ArrayList<>();
    public final Settings settings;
    /**
     * Each included folder's name, followed by its "module X using project :Y" lines.
     */
    public final List<String> includedBuilds = new ArrayList<>();

    public GradleStandIn(File modFolder, boolean included, Map<String, String> overrides) throws IOException {
        Properties fileProperties = new Properties();
        File propertiesFile = new File(modFolder, "gradle.properties");
        if (propertiesFile.isFile()) {
            try (InputStream input = new FileInputStream(propertiesFile)) {
                fileProperties.load(input);
            }
        }
        fileProperties.forEach((key, value) -> this.properties.put((String) key, (String) value));
        this.properties.putAll(overrides);

        // Gradle's user home never sits inside the mod folder.
        File userHome = Files.createTempDirectory("tether-gradle-home").toFile();
        this.root = ProjectBuilder.builder().withProjectDir(modFolder).withName(modFolder.getName()).withGradleUserHomeDir(userHome).build();
        File[] folders = modFolder.listFiles(file -> file.isDirectory() && !file.getName().startsWith("."));
        Arrays.sort(folders);
        for (File folder : folders) {
            Project project = ProjectBuilder.builder().withParent(this.root).withProjectDir(folder).withName(folder.getName()).build();
            // As a mod's build script does.
            project.getPluginManager().apply("java");
            if (!ProjectFunctions.getLoader(project).equals("")) this.loaderProjects.add(project);
        }
        for (Project project : this.root.getAllprojects()) this.properties.forEach(project.getExtensions().getExtraProperties()::set);

        // An included build's Gradle has a parent, here the real Gradle itself.
        Gradle realGradle = this.root.getGradle();
        // getParent gives the root project's Gradle here, whatever it is asked for; every other
        // call goes to that Gradle.
        Gradle gradle = !included ? realGradle : proxy(Gradle.class, (proxy, method, args) ->
                method.getName().equals("getParent") ? realGradle : invoke(method, realGradle, args));

        this.settings = proxy(Settings.class, (proxy, method, args) -> switch (method.getName()) {
            // Every ProviderFactory method here gives a provider of the map entry named by its
            // first argument, unlike Gradle's, where gradleProperty, systemProperty and
            // environmentVariable each read a different source.
            case "getProviders" -> proxy(ProviderFactory.class, (p, m, a) -> this.root.getProviders().provider(() -> this.properties.get((String) a[0])));
            case "getGradle" -> gradle;
            case "getRootDir" -> modFolder;
            // includeBuild only records the folder name and substitution lines and builds nothing,
            // unlike Gradle's, which adds the folder to the composite build.
            case "includeBuild" -> includeBuild((File) args[0], (Action<ConfigurableIncludedBuild>) args[1]);
            // Settings methods other than these four throw here, unlike Gradle's Settings, which
            // implements them.
            default -> throw new UnsupportedOperationException("The Gradle stand-in has no Settings." + method.getName() + ".");
        });
    }

    /**
     * Applies the plugin to the settings, then fires what Gradle fires once settings are done.
     */
    public void apply() {
        new TetherLocal().apply(this.settings);
        ((GradleInternal) this.root.getGradle()).getBuildListenerBroadcaster().projectsLoaded(this.root.getGradle());
    }

    /**
     * Runs every project's after-evaluate actions.
     */
    public void afterEvaluate() {
        for (Project project : this.root.getAllprojects()) {
            ProjectInternal projectInternal = (ProjectInternal) project;
            projectInternal.getProjectEvaluationBroadcaster().afterEvaluate(projectInternal, projectInternal.getState());
        }
    }

    private Object includeBuild(File folder, Action<ConfigurableIncludedBuild> action) {
        this.includedBuilds.add(folder.getName());
        // Records each substitution as a line.
        DependencySubstitutions substitutions = proxy(DependencySubstitutions.class, (proxy, method, args) -> switch (method.getName()) {
            case "module", "project" -> selector(method.getName() + " " + args[0]);
            case "substitute" -> proxy(DependencySubstitutions.Substitution.class, (p, m, a) -> {
                this.includedBuilds.add("  " + args[0] + " using " + a[0]);
                return null;
            });
            default -> throw new UnsupportedOperationException("The Gradle stand-in has no DependencySubstitutions." + method.getName() + ".");
        });
        // Every method of this ConfigurableIncludedBuild runs its first argument as a
        // DependencySubstitutions action, unlike Gradle's, where only dependencySubstitution does
        // so.
        action.execute(proxy(ConfigurableIncludedBuild.class, (proxy, method, args) -> {
            ((Action<DependencySubstitutions>) args[0]).execute(substitutions);
            return null;
        }));

        return null;
    }

    // A selector that is only ever printed.
    private static ComponentSelector selector(String name) {
        // Every ComponentSelector method returns the name string, unlike Gradle's, whose methods
        // each return their own type, such as a boolean from matchesStrictly.
        return proxy(ComponentSelector.class, (proxy, method, args) -> name);
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Usage: {@code <mod folder> [--included] [-Pkey=value ...]}.
     */
    public static void main(String[] args) throws IOException {
        boolean included = false;
        Map<String, String> overrides = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] property = args[i].replaceFirst("^-P", "").split("=", 2);
            if (args[i].equals("--included")) included = true;
            else if (args[i].startsWith("-P") && property.length == 2) overrides.put(property[0], property[1]);
        }
        GradleStandIn standIn = new GradleStandIn(new File(args[0]).getCanonicalFile(), included, overrides);
        standIn.apply();

        for (String line : standIn.includedBuilds) System.out.println(line.startsWith(" ") ? line : "Included build " + line + ":");
        if (standIn.root.getGradle().getExtensions().getExtraProperties().has("tetherLocalLoaders")) {
            System.out.println("Local loaders: " + standIn.root.getGradle().getExtensions().getExtraProperties().get("tetherLocalLoaders"));
        }

        String modId = SettingsFunctions.getProperty(standIn.settings, "mod_id");
        String minecraftVersion = SettingsFunctions.getMinecraftVersion(standIn.settings);
        for (Project project : standIn.loaderProjects) {
            Configuration elements = project.getConfigurations().findByName("tetherLocalElements");
            if (elements != null) {
                elements.getOutgoing().getCapabilities().forEach(capability -> System.out.println(project.getPath() + " tetherLocalElements capability " + capability.getGroup() + ":" + capability.getName() + ":" + capability.getVersion()));
                elements.getOutgoing().getArtifacts().forEach(artifact -> System.out.println(project.getPath() + " tetherLocalElements artifact " + artifact.getFile()));
            }

            // What the README's build.gradle example does.
            String loader = project.getName().toLowerCase();
            List<Library> libraries = LibraryFunctions.getLibraries(project.getRootDir(), modId, minecraftVersion);
            for (Library library : libraries) {
                if (LocalFunctions.isLocal(project, library)) LocalFunctions.addLocalLibrary(project, loader, library);
            }
            LinkFunctions.linkBuiltJar(project, loader, LocalFunctions.getReleasedLibraries(project, libraries));

            for (Configuration configuration : project.getConfigurations()) {
                for (Dependency dependency : configuration.getDependencies()) {
                    String line = project.getPath() + " " + configuration.getName() + " " + dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion();
                    if (dependency instanceof ModuleDependency moduleDependency) {
                        for (var capability : moduleDependency.getRequestedCapabilities()) line += " requiring " + capability.getGroup() + ":" + capability.getName();
                    }
                    System.out.println(line);
                }
            }
        }
        standIn.afterEvaluate();
        // Gradle's services stop, so that the JVM ends.
        org.gradle.testfixtures.internal.ProjectBuilderImpl.stop(standIn.root);
        ((java.io.Closeable) org.gradle.testfixtures.internal.ProjectBuilderImpl.getGlobalServices()).close();
    }
}
