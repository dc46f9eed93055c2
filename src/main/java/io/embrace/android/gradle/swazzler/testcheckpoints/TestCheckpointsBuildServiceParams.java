package io.embrace.android.gradle.swazzler.testcheckpoints;

import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.services.BuildServiceParameters;

/**
 * Parameters of {@link TestCheckpointsBuildService}; Java, so that Gradle sees a getter named
 * getIsTestCheckpointsEnabled.
 */
public interface TestCheckpointsBuildServiceParams extends BuildServiceParameters {
    DirectoryProperty getRootProjectDir();

    Property<Boolean> getIsTestCheckpointsEnabled();
}
