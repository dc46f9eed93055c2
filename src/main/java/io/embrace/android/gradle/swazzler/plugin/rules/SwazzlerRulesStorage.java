package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * Where the smart swazzling rules of the last build are kept.
 */
@Deprecated
public interface SwazzlerRulesStorage {

    void deleteSwazzlingRulesFile();

    void saveSwazzlingRules(SwazzlingRules rules);

    /**
     * Never null: empty rules when none were saved or they cannot be read.
     */
    SwazzlingRules loadSwazzlingRules();

    void withLogger(Logger logger);
}
