/*
 * Pairs a jar name with a JarType that tells whether it belongs to the pre or post 4.2 layout, and
 * the enum supplies a readable label for each type.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

/**
 * Internal representation of a JAR (dependency) in a project.
 */
@Deprecated
public class JarInfo {

    private static final String POST_AGP_42_LABEL = "Post AGP 4.2";
    private static final String PRE_AGP_42_LABEL = "Pre AGP 4.2";
    private static final String UNKNOWN_AGP_LABEL = "Unknown";
    /**
     * getType maps each constant to its label. The trailing Unknown return is only reached by a
     * constant the switch does not cover, and both current constants are covered.
     */
    public enum JarType {PRE_4_2, POST_4_2;

        String getType() {
            switch (this) {
                case PRE_4_2:
                    return PRE_AGP_42_LABEL;
                case POST_4_2:
                    return POST_AGP_42_LABEL;
            }
            return UNKNOWN_AGP_LABEL;
        }
    }

    private final String jarName;

    private final JarType type;

    public JarInfo(String jarName, JarType type) {
        this.jarName = jarName;
        this.type = type;
    }

    public String getJarName() {
        return jarName;
    }

    public JarType getJarType() {
        return type;
    }
}
