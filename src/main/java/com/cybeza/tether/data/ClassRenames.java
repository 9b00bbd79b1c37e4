package com.cybeza.tether.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class names a class file has to refer to instead.
 */
public class ClassRenames {

    /**
     * Maps each internal class name to the name it is renamed to.
     */
    public HashMap<String, String> internalNames = new HashMap<>();

    /**
     * Filled alongside the renames by RenameFunctions, not read in the linking itself.
     */
    public List<String> roots = new ArrayList<>();
}
