/*
 * Maps classes in each library's common jar to their renamed copies in the merged jar, then
 * rewrites class references inside strings to use those copies. getClassRenames fills a
 * ClassRenames with internal-name pairs and the package roots they sit under, reading both jars
 * through getClassNames. renameReferences then scans text for each root, first in slash form and
 * then in dot form, and swaps in the mapped name.
 */
package com.cybeza.tether.functions;

import com.cybeza.tether.data.ClassRenames;
import com.cybeza.tether.data.LibraryJars;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gradle.api.GradleException;

public class RenameFunctions
{
  //----- FUNCTIONS -----

  public static ClassRenames getClassRenames(String loader, List<LibraryJars> libraryJarsList)
  {
    ClassRenames renames = new ClassRenames();

    for(LibraryJars libraryJars : libraryJarsList)
    {
      List<String> commonClasses = getClassNames(libraryJars.commonJar.getSingleFile());
      HashSet<String> mergedClasses = new HashSet<>(getClassNames(libraryJars.mergedJar.getSingleFile()));
      String packageFolder = "/" + libraryJars.modId + "/";

      for(String commonClass : commonClasses)
      {
        int packageIndex = commonClass.indexOf(packageFolder);

        if(packageIndex < 0)
        {
          continue;
        }

        // Only the first "/modId/" counts, and a folder must come before it: for "com/x/foo/Bar"
        // with modId "foo" and loader "fabric", root is "com/x/foo/" and splitClass is
        // "com/x/foo_common_fabric/Bar".
        String root = commonClass.substring(0, packageIndex + packageFolder.length());
        String splitClass = commonClass.substring(0, packageIndex + 1) + libraryJars.modId + "_common_" + loader + "/" + commonClass.substring(root.length());

        // A common class with no such copy in the merged jar gets no mapping, and it adds no root.
        if(!mergedClasses.contains(splitClass))
        {
          continue;
        }

        renames.internalNames.put(commonClass, splitClass);

        // Keeps each root only once, so the scan below searches for it a single time.
        if(!renames.roots.contains(root))
        {
          renames.roots.add(root);
        }
      }
    }

    return renames;
  }

  public static String renameReferences(String value, ClassRenames renames)
  {
    String renamedValue = renameReferences(value, renames, '/');

    return renameReferences(renamedValue, renames, '.');
  }

  private static String renameReferences(String value, ClassRenames renames, char separator)
  {
    String renamedValue = value;

    for(String root : renames.roots)
    {
      String prefix = root.replace('/', separator);
      int start = renamedValue.indexOf(prefix);

      while(start >= 0)
      {
        int end = start + prefix.length();

        // The scan runs over separators as well as identifier characters, so "com.x.foo.Bar.run"
        // is taken whole and then trimmed below to "com/x/foo/Bar", leaving ".run" after the
        // replacement.
        while(end < renamedValue.length() && isClassNameCharacter(renamedValue.charAt(end), separator))
        {
          end++;
        }

        String internalName = renamedValue.substring(start, end).replace(separator, '/');
        String splitName = renames.internalNames.get(internalName);

        // A dotted member or nested class after the class name is dropped, a segment at a time,
        // until the name left is a renamed class.
        while(splitName == null && internalName.lastIndexOf('/') >= prefix.length())
        {
          internalName = internalName.substring(0, internalName.lastIndexOf('/'));
          end = start + internalName.length();
          splitName = renames.internalNames.get(internalName);
        }

        // Trimming never cuts into the root, so a name with no mapping is skipped and the search
        // resumes after its end.
        if(splitName == null)
        {
          start = renamedValue.indexOf(prefix, end);
          continue;
        }

        String replacement = splitName.replace('/', separator);
        renamedValue = renamedValue.substring(0, start) + replacement + renamedValue.substring(end);
        // The search resumes after the inserted name, so it is not scanned again.
        start = renamedValue.indexOf(prefix, start + replacement.length());
      }
    }

    return renamedValue;
  }

  private static boolean isClassNameCharacter(char character, char separator)
  {
    // '$' and digits count as identifier characters, so a nested name such as "Bar$1" stays whole.
    return character == separator || Character.isJavaIdentifierPart(character);
  }

  private static List<String> getClassNames(File jarFile)
  {
    List<String> classNames = new ArrayList<>();

    try(ZipFile zipFile = new ZipFile(jarFile))
    {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();

      while(entries.hasMoreElements())
      {
        String name = entries.nextElement().getName();

        if(name.endsWith(".class"))
        {
          // Yields internal names such as "com/x/foo/Bar", the same form used as keys in renames.
          classNames.add(name.substring(0, name.length() - ".class".length()));
        }
      }
    }
    catch(IOException exception)
    {
      // An unreadable jar fails the build, and the message names its path.
      throw new GradleException("[Tether] Unable to read " + jarFile.getPath() + ".", exception);
    }

    return classNames;
  }
}
