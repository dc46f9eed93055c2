/*
 * Combines two providers into one by adding both to a fresh list property and mapping the resolved
 * list through the combiner.
 */
package io.embrace.android.gradle.swazzler.util

import java.util.function.BiFunction
import java.util.function.Supplier
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

object GradleUtils {

    /**
     * Combines two providers through a list property (Provider.zip only exists from Gradle 6.6).
     */
    @Suppress("UNCHECKED_CAST")
    fun <A : Any, B : Any, R : Any> zip(
        listPropertySupplier: Supplier<ListProperty<Any>>,
        first: Provider<A>,
        second: Provider<B>,
        combiner: BiFunction<A?, B?, R?>
    ): Provider<R> {
        val list = listPropertySupplier.get()
        list.add(first)
        list.add(second)
        // The list keeps insertion order, so index 0 holds the value of first and index 1 holds
        // the value of second.
        return list.map { combiner.apply(it[0] as A, it[1] as B) }
    }
}
