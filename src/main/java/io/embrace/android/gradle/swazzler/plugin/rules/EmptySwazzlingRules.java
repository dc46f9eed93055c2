package io.embrace.android.gradle.swazzler.plugin.rules;

import java.util.TreeMap;

/**
 * Empty implementation of the swazzling rules in case the rules file does not exist
 */
@Deprecated
class EmptySwazzlingRules extends SwazzlingRules {

    /**
     * This is the fallback whenever no usable rules file exists, so jars and classes are never
     * skipped.
     */
    public EmptySwazzlingRules() {
        super(new TreeMap<>(), new TreeMap<>());
    }

    @Override
    public boolean shouldSkipClass(String artifactName, String className) {
        return false;
    }

    @Override
    public boolean shouldSkipJar(String artifactName) {
        return false;
    }
}
