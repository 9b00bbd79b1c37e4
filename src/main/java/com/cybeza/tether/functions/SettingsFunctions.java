/*
 * Reads Gradle properties through the settings, treating an absent property as an empty string.
 */
package com.cybeza.tether.functions;

import org.gradle.api.initialization.Settings;

public class SettingsFunctions
{
  //----- FUNCTIONS -----

  public static String getProperty(Settings settings, String key)
  {
    return settings.getProviders().gradleProperty(key).getOrElse("");
  }

  public static boolean isToggledOn(Settings settings, String toggle)
  {
    // Any value other than exactly "false" counts as on, and so does an absent property.
    return !getProperty(settings, toggle).equals("false");
  }

  public static String getMinecraftVersion(Settings settings)
  {
    String displayVersion = getProperty(settings, "minecraft_display_version");

    if(!displayVersion.equals(""))
    {
      return displayVersion;
    }

    // Used when the display version is empty or absent.
    return getProperty(settings, "minecraft_version");
  }
}
