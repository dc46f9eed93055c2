/*
 * Keeps swazzling rules as pretty-printed JSON in one file at the Gradle project's directory, and
 * can write, read back and delete that file. Reading goes through the custom deserializer of
 * SwazzlingRules and never throws: a missing, unreadable or old-format file yields
 * EmptySwazzlingRules. Writing instead wraps any IO failure in SwazzlerException. The logger
 * arrives through withLogger and must be set before the other methods run, because they log
 * through it.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

import org.gradle.api.Project;

/**
 * Store the Swazzling rules to a json file format to be used by future builds
 */
@Deprecated
public class SwazzlerRulesFileStorage implements SwazzlerRulesStorage {

    /**
     * The %s receives the project directory's absolute path, so a project in /work/app stores
     * /work/app/embrace-swazzling-rules.json.
     */
    private static final String SWAZZLING_RULES_PATH = "%s/embrace-swazzling-rules.json";

    /**
     * Stays null until withLogger is called; SmartSwazzlingManager sets it in its constructor
     * before it loads any rules.
     */
    private Logger logger;

    private final Project project;

    public SwazzlerRulesFileStorage(Project project) {
        this.project = project;
    }

    /**
     * Deletes the existing swazzling rules file.
     */
    @Override
    public void deleteSwazzlingRulesFile() {
        // NoSuchFileException is an IOException, so its catch must come first to get its own
        // message; neither failure is rethrown, so deleting an absent file is harmless to callers.
        try {
            Files.delete(Paths.get(getSwazzlingRulesFilePath()));
        } catch (NoSuchFileException e) {
            logger.info("Cannot delete swazzling rules file since it does not exist.");
        } catch (IOException e) {
            logger.info("Failed deleting swazzling rules", e);
        }
    }

    /**
     * Writes the swazzling rules to a JSON file path.
     */
    @Override
    public void saveSwazzlingRules(SwazzlingRules rules) {
        String swazzlingRulePath = getSwazzlingRulesFilePath();
        logger.debug(String.format("About to save swazzling rules at path=%s", swazzlingRulePath));
        File swazzlingRulesFile = new File(swazzlingRulePath);

        // FileWriter creates the file or truncates an existing one, and try-with-resources closes
        // it even when writing throws.
        try (
                FileWriter writer = new FileWriter(swazzlingRulesFile);
        ) {
            // Default reflective serialization writes the fields under their @SerializedName keys,
            // v and r.
            final Gson gson = new GsonBuilder().setPrettyPrinting().create();
            writer.write(gson.toJson(rules));
            writer.flush();
        } catch (IOException e) {
            // A write failure aborts the build here, unlike failures when loading or deleting.
            throw new SwazzlerException("Writing the swazzling rules file failed.", e);
        }
    }

    /**
     * Reads the swazzling rules from the JSON file path.
     */
    @Override
    public SwazzlingRules loadSwazzlingRules() {
        try (
                FileReader fr = new FileReader(getSwazzlingRulesFilePath());) {
            // The adapter returns null for JSON without the version key; Gson also returns null
            // for an empty file, and both cases land in the else branch.
            final Gson gson = new GsonBuilder().registerTypeAdapter(
                    SwazzlingRules.class,
                    new SwazzlingRules.SwazzlingRulesDeserializer()).create();
            SwazzlingRules rules = gson.fromJson(fr, SwazzlingRules.class);
            // It may fail when deprecated versions are loaded
            if (rules != null) {
                logger.info("Smart swazzling rules found.");
                return rules;
            } else {
                logger.warn(
                        "Failed loading Smart swazzling rules.");
                return new EmptySwazzlingRules();
            }
        } catch (JsonIOException | JsonSyntaxException e) {
            // The single %s receives the exception's string form.
            logger.warn(String.format("Failed decoding Swazzling Rules File %s ; skipping step.", e));
        } catch (IOException | NoClassDefFoundError e) {
            // A missing file surfaces as FileNotFoundException, an IOException, so the build goes
            // on with no rules.
            logger.info("Smart swazzling rules not found; skipping step.");
        }
        return new EmptySwazzlingRules();
    }

    @Override
    public void withLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns the path where the Swazzling Rules JSON is saved.
     *
     * @return String with the absolute path to the Swazzling Rules JSON.
     */
    private String getSwazzlingRulesFilePath() {
        return String.format(SWAZZLING_RULES_PATH, project.getProjectDir().getAbsolutePath());
    }
}
