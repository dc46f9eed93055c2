package io.embrace.android.gradle.swazzler.di

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Interface to allow Gradle tasks to utilize dependency injection.
 */
interface DependencyInjectionAware : Task {

    /**
     * The dependency injection provider used by this task.
     */
    @get:Internal
    val dependencyInjectionProvider: Property<DependencyInjectionProvider>
}
