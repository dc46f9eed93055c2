package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;

import java.util.TreeMap;
import java.util.TreeSet;

@Deprecated
public class SmartSwazzlingManager {
    final private static Logger logger = Logger.newLogger(SmartSwazzlingManager.class);

    /**
     * Keyed by jar name, each entry holds the sorted, de-duplicated class names for that jar.
     */
    private final TreeMap<String, TreeSet<String>> unswazzledElements = new TreeMap<>();
    private final TreeMap<String, TreeSet<String>> swazzledElements = new TreeMap<>();
    /**
     * Starts out empty and is replaced in the constructor by whatever the storage loads.
     */
    public SwazzlingRules swazzlingRules = new EmptySwazzlingRules();
    public final SwazzlerRulesStorage swazzlerRulesStorage;

    public SmartSwazzlingManager(SwazzlerRulesStorage swazzlerRulesStorage) {
        this.swazzlerRulesStorage = swazzlerRulesStorage;
        // The logger must be set before loading, because the file storage logs through it and has
        // no logger of its own.
        this.swazzlerRulesStorage.withLogger(logger);
        loadSwazzlingRules();
    }

    /**
     * Adds a class from a jar artifact to the map of unswazzled elements that will be used to
     * create the swazzling rules file
     * @param packageName name of the jar package
     * @param className name of the class in the package
     */
    public void addUnswazzledClass(String packageName, String className) {
        // TreeMap rejects null keys, so a null jar name is dropped here instead of throwing.
        if (packageName == null) {
            logger.debug(String.format("Skipping adding class {%s} to unswazzledClassed; "
                    + "null artifact", className));
            return;
        }

        // A null class name makes TreeSet.add throw; the exception is logged and the class is not
        // recorded.
        try {
            if (unswazzledElements.get(packageName) == null) {
                TreeSet<String> classNames = new TreeSet<>();
                classNames.add(className);
                unswazzledElements.put(packageName, classNames);
            } else {
                unswazzledElements.get(packageName).add(className);
            }
        } catch(Exception ex) {
            logger.info(String.format(
                    "Failed updating unswazzled Jar package set {%s} with class {%s}",
                    packageName,
                    className),
                    ex);
        }
    }

    /**
     * Adds a class from a jar artifact to the map of swazzled elements that will be used to
     * create the swazzling rules file
     * @param packageName name of the jar package
     * @param className name of the class in the package
     */
    public void addSwazzledClass(String packageName, String className) {
        if (packageName == null) {
            logger.debug(String.format("Skipping adding class {%s} to swazzledClasses; "
                    + "null artifact", className));
            return;
        }

        try {
            if (swazzledElements.get(packageName) == null) {
                TreeSet<String> classNames = new TreeSet<>();
                classNames.add(className);
                swazzledElements.put(packageName, classNames);
            } else {
                swazzledElements.get(packageName).add(className);
            }
        } catch(Exception ex) {
            logger.info(String.format(
                    "Failed updating swazzled Jar package set {%s} with class {%s}",
                    packageName,
                    className),
                    ex);
        }
    }

    public void deleteSwazzlingRulesFile() {
        swazzlerRulesStorage.deleteSwazzlingRulesFile();
    }

    /**
     * Writes the swazzling rules to a JSON file to be used by future builds
     */
    public void saveSwazzlingRules() {
        // SwazzlingRules rewrites the unswazzled sets in place, so this manager's own unswazzled
        // map changes after saving.
        SwazzlingRules rules = new SwazzlingRules(swazzledElements, this.unswazzledElements);
        swazzlerRulesStorage.saveSwazzlingRules(rules);
    }

    /**
     * Loads the JSON rules from the last execution of the swazzling step
     */
    private void loadSwazzlingRules() {
        this.swazzlingRules = swazzlerRulesStorage.loadSwazzlingRules();
    }

    public boolean shouldSkipJar(String packageName) {
        return swazzlingRules.shouldSkipJar(packageName);
    }

    public boolean shouldSkipClass(String packageName, String className) {
        return swazzlingRules.shouldSkipClass(packageName, className);
    }
}
