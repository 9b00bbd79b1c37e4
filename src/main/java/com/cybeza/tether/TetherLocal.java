package com.cybeza.tether;

import com.cybeza.tether.functions.LocalElementsFunctions;
import com.cybeza.tether.functions.LocalFunctions;
import com.cybeza.tether.functions.SettingsFunctions;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;

/**
 * Gateway that turns on local mode, including the companion source build.
 */
public class TetherLocal implements Plugin<Settings> {

    /**
     * The settings plugin entry point, it either publishes local variants for a parent build or
     * includes local libraries, never both.
     */
    @Override
    public void apply(Settings settings) {
        // Tether sits out when the consumer toggled it off.
        if (!SettingsFunctions.isToggledOn(settings, "tether_enabled")) return;

        // A build with a parent is included by another mod's build.
        boolean includedByModBuild = settings.getGradle().getParent() != null;

        // Checked before the local mode settings, an included build only publishes and never
        // includes further libraries itself.
        if (includedByModBuild) {
            // Publishes a local variant of each loader project.
            LocalElementsFunctions.addLocalElements(settings.getGradle());
            return;
        }

        // A real consumer build, not a mod's merged build inside another build.
        if (LocalFunctions.isEnabled(settings)) LocalFunctions.includeLocalLibraries(settings);
    }
}
