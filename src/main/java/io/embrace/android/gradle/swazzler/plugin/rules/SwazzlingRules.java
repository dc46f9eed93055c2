/*
 * Holds, per jar name, the set of classes to leave unswazzled, and serializes to JSON under the
 * short keys v and r. The constructor keeps only the unswazzled classes, using the swazzled map
 * just to learn which jars had any class swazzled. A jar with none is collapsed to the single
 * wildcard "*", which makes every class in it skipped. The nested deserializer returns null for
 * JSON without the version key, so rules in an older format are ignored.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import io.embrace.android.gradle.swazzler.Logger;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Json serializable class that contains the collection of swazzling rules from the previous
 * builds.
 */
@Deprecated
public class SwazzlingRules {
    final private static Logger logger = Logger.newLogger(SwazzlingRules.class);
    private final static String JAR_WILDCARD = "*";
    private final static String RULES_VERSION_KEY = "v";
    private final static String RULES_KEY = "r";

    /**
     * Versioning is needed to later be able to deprecate old support and handle
     * transition scenarios.
     */
    @SerializedName(RULES_VERSION_KEY)
    private final int version;

    /**
     * Map of <jar, set<class>>.
     */
    @SerializedName(RULES_KEY)
    private final TreeMap<String, TreeSet<String>> swazzlingRules;

    /**
     * The unswazzled map is changed in place and kept by reference. With swazzled {a.jar:[X]} and
     * unswazzled {a.jar:[Y], b.jar:[Z,W]}, the rules become {a.jar:[Y], b.jar:[*]}.
     */
    SwazzlingRules(TreeMap<String, TreeSet<String>> swazzledClasses,
            TreeMap<String, TreeSet<String>> unswazzledClasses) {
        // The deserializer checks only that this key exists, not its value.
        version = 2;

        // Jars with no swazzled class at all are skipped entirely via the wildcard
        for (Map.Entry<String, TreeSet<String>> unswazzledJar : unswazzledClasses.entrySet()) {
            if (!swazzledClasses.containsKey(unswazzledJar.getKey())) {
                unswazzledJar.getValue().clear();
                unswazzledJar.getValue().add(JAR_WILDCARD);
            }
        }
        this.swazzlingRules = unswazzledClasses;
    }


    /**
     * Only a set of exactly one element, the wildcard, counts; a set that also holds class names
     * does not.
     */
    public boolean shouldSkipJar(String packageName) {
        return swazzlingRules.containsKey(packageName)
                && swazzlingRules.get(packageName).size() == 1
                && swazzlingRules.get(packageName).contains(JAR_WILDCARD);
    }

    /**
     * With a.jar:[Y] only class Y in a.jar is skipped, while with b.jar:[*] every class in b.jar
     * is skipped.
     */
    public boolean shouldSkipClass(String packageName, String className) {
        return (swazzlingRules.containsKey(packageName)
                && swazzlingRules.get(packageName).contains(className))
                || shouldSkipJar(packageName);
    }

    static class SwazzlingRulesDeserializer implements JsonDeserializer<SwazzlingRules> {
        @Override
        public SwazzlingRules deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {

            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if (!jsonObject.has(RULES_VERSION_KEY)) {
                logger.warn("Warning: deprecated swazzling rules detected. The smart swazzling"
                        + " is disabled. Please clean the current swazzling rules and generate new "
                        + "ones to align to the new api.");
                return null;
            }

            // A fresh Gson without this adapter fills the fields by plain reflection;
            // deserializing the same type through the registered adapter would call this method
            // again without end.
            return new Gson().fromJson(jsonObject, SwazzlingRules.class);
        }
    }

}
