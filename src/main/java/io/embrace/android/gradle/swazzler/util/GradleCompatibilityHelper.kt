package io.embrace.android.gradle.swazzler.util

import java.io.File
import org.gradle.api.Transformer
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Provider operations written once for the Gradle versions the plugin supports.
 */
object GradleCompatibilityHelper {

    fun <T> add(container: ListProperty<T>, provider: Provider<T>) {
        container.add(provider)
    }

    /**
     * Before Gradle 7.4 a provider read during configuration has to say so.
     */
    @Suppress("DEPRECATION")
    fun <T> forUseAtConfigurationTime(provider: Provider<out T>): Provider<out T> =
        if (GradleVersion.isBelow(GradleVersion.GRADLE_7_4)) provider.forUseAtConfigurationTime() else provider

    /**
     * A transformer result of null leaves the returned provider without a value.
     */
    fun <T : Any, R : Any> map(
        provider: Provider<T>,
        providerFactory: ProviderFactory,
        transformer: Transformer<out R?, in T>
    ): Provider<R> = provider.flatMap { value -> providerFactory.provider { transformer.transform(value) } }

    fun fileProvider(property: RegularFileProperty, layout: ProjectLayout, provider: Provider<File>) {
        property.set(layout.file(provider))
    }
}
