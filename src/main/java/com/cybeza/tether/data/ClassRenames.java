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
     * The package folders the renamed classes lie under, where RenameFunctions looks for references.
     */
    public List<String> roots = new ArrayList<>();
}
