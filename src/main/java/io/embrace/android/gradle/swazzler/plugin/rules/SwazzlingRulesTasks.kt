package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Deletes the smart swazzling rules file and drops the loaded rules, so the next transform
 * swazzles everything.
 */
@Suppress("DEPRECATION")
open class SwazzlingRulesCleanerTask : GradleTask() {
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> =
        objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() {
        smartSwazzlingManagerProperty.get().deleteSwazzlingRulesFile()
        smartSwazzlingManagerProperty.get().swazzlingRules = EmptySwazzlingRules()
    }
}

/**
 * Saves the rules the transform recorded in this build.
 */
@Suppress("DEPRECATION")
open class SwazzlingRulesGeneratorTask : GradleTask() {
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> =
        objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() = smartSwazzlingManagerProperty.get().saveSwazzlingRules()
}
