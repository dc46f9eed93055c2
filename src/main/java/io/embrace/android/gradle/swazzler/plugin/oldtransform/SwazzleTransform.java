/*
 * A deprecated Android Gradle Transform named "swazzle" that reads and writes class content from
 * the project, its subprojects and external libraries. Unless swazzling is disabled for the
 * variant, each invocation first fills one javassist ClassPool with the boot classpath, the inputs
 * and the referenced inputs, so classes can be resolved. isIncremental on the invocation then
 * selects the incremental or the non-incremental transformer, and that transformer receives this
 * transform and its pool. Any failure is sent to the Sentry logger and the build reporter, then
 * rethrown wrapped.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.QualifiedContent.ContentType;
import com.android.build.api.transform.QualifiedContent.DefaultContentType;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.apache.commons.lang3.Validate;

@Deprecated
public class SwazzleTransform extends Transform {

    public static final String NAME = "swazzle";

    /**
     * The transform consumes only compiled classes and produces only compiled classes.
     */
    static final Set<ContentType> INPUT_TYPES = Collections.unmodifiableSet(
            new HashSet<ContentType>(Collections.singleton(DefaultContentType.CLASSES))
    );

    static final Set<ContentType> OUTPUT_TYPES = Collections.unmodifiableSet(
            new HashSet<ContentType>(Collections.singleton(DefaultContentType.CLASSES))
    );

    /**
     * All three scopes are consumed, so external library jars are swazzled too, not just
     * referenced.
     */
    static final Set<Scope> SCOPES = Collections.unmodifiableSet(
            new HashSet<QualifiedContent.Scope>(
                    Arrays.asList(
                            Scope.PROJECT, Scope.SUB_PROJECTS, Scope.EXTERNAL_LIBRARIES
                    )
            )
    );

    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    /**
     * These fields are package-visible, and the same pool and swazzler instances are shared with
     * whichever transformer runs.
     */
    final BaseExtension androidExtension;
    final ClassPool classPool;
    final Swazzler swazzler;
    final SwazzlerExtension swazzlerExtension;
    final SmartSwazzlingManager smartSwazzlingManager;
    final SentryLogger sentryLogger;
    final BuildReporter buildReporter;
    final Boolean encodeExtractedFileNames;

    public SwazzleTransform(
            BaseExtension androidExtension
            , SwazzlerExtension swazzlerExtension
            , SwazzleManifest swazzleManifest
            , SmartSwazzlingManager smartSwazzlingManager
            , SentryLogger sentryLogger
            , BuildReporter buildReporter
            , Boolean encodeExtractedFileNames) throws SwazzleTransformException {

        // Four arguments are checked, and a null one throws before any field is set. The manifest,
        // the Sentry logger and the build reporter are not checked.
        Validate.notNull(androidExtension, "Android Extension instance is null.");
        Validate.notNull(swazzlerExtension, "SwazzlerExtension instance is null.");
        Validate.notNull(smartSwazzlingManager, "Smart swazzling manager instance is null.");
        Validate.notNull(encodeExtractedFileNames, "Encode extracted file names setting is null.");

        try {
            this.androidExtension = androidExtension;
            // Passing true to the ClassPool constructor appends the system class path first, and
            // every path registered later is searched after it.
            this.classPool = new ClassPool(true);
            // The swazzler is built on the same pool, so the classes registered in transform are
            // the ones it can resolve.
            this.swazzler = new Swazzler(classPool, swazzleManifest);
            this.swazzlerExtension = swazzlerExtension;
            this.smartSwazzlingManager = smartSwazzlingManager;
            this.sentryLogger = sentryLogger;
            this.buildReporter = buildReporter;
            this.encodeExtractedFileNames = encodeExtractedFileNames;
        } catch (Exception ex) {
            throw new SwazzleTransformException(
                    "An exception was thrown while initializing the SwazzleTransform instance.",
                    ex
            );
        }
    }

    @Override
    public Set<ContentType> getInputTypes() {
        return INPUT_TYPES;
    }

    @Override
    public Set<ContentType> getOutputTypes() {
        return OUTPUT_TYPES;
    }

    @Override
    public Set<Scope> getScopes() {
        return SCOPES;
    }

    @Override
    public final void transform(TransformInvocation transformInvocation) {
        String variantName = transformInvocation.getContext().getVariantName();
        // We only run if swazzling is not disabled for the current variant
        if (swazzlerExtension.isSwazzlingDisabled(variantName)) {
            logger.info(String.format("Will skip swazzling. Swazzling is disabled for variant %s.", variantName));
            return;
        }
        try {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                logger.info("Populating class pool from input dependencies.");
                /*
                 * The boot classpath entries of the project are added to the class pool first.
                 */
                this.registerPathsWithClassPool(
                        androidExtension
                                .getBootClasspath()
                                .stream()
                                .map(File::toString)
                                .collect(Collectors.toList())
                );
                this.registerInputsWithClassPool(transformInvocation.getInputs());
                // Referenced inputs are added only so their classes resolve; they are not passed
                // to the transformer for rewriting.
                this.registerInputsWithClassPool(transformInvocation.getReferencedInputs());

                logger.info(
                        String.format(
                                "All input dependencies successfully added to the class pool in %dms.",
                                System.currentTimeMillis() - currentTimeMillis
                        )
                );
            } catch (NotFoundException e) {
                throw new SwazzleTransformException(
                        "An exception was thrown while attempting to register dependencies with the class pool.",
                        e
                );
            }

            SwazzleTransformer swazzleTransformer;
            // The choice is made anew on every invocation, so one build can run incrementally and
            // the next can run fully.
            if (transformInvocation.isIncremental()) {
                logger.info("Executing swazzle transformer: INCREMENTAL");
                swazzleTransformer = new IncrementalSwazzleTransformer(
                        this,
                        classPool,
                        swazzler,
                        swazzlerExtension,
                        smartSwazzlingManager,
                        encodeExtractedFileNames
                );
            } else {
                logger.info("Executing swazzle transformer: NON-INCREMENTAL");
                swazzleTransformer = new NonIncrementalSwazzleTransformer(
                        this,
                        classPool,
                        swazzler,
                        swazzlerExtension,
                        smartSwazzlingManager,
                        encodeExtractedFileNames
                );
            }
            swazzleTransformer.run(transformInvocation);
        } catch (Exception ex) {
            final SwazzleTransformException swazzleTransformException = new SwazzleTransformException(
                    "An exception was thrown while attempting a swazzle transformation. " + PluginErrorMessages.getProjectCleanNeeded(),
                    ex
            );

            // The error is reported to both sinks before it is rethrown, so the build still fails
            // after reporting.
            sentryLogger.sendException(swazzleTransformException);
            buildReporter.onException(swazzleTransformException);

            throw swazzleTransformException;
        }
    }

    /**
     * For each TransformInput, jar files are listed before directory files, and these paths are
     * registered in that order.
     */
    void registerInputsWithClassPool(Collection<TransformInput> inputs) throws NotFoundException {
        List<? extends QualifiedContent> contents =
                inputs
                        .stream()
                        .map(transformInput -> Arrays.<Collection<? extends QualifiedContent>>asList(transformInput.getJarInputs(), transformInput.getDirectoryInputs()))
                        .flatMap(Collection::stream)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());


        List<String> filePaths =
                contents
                        .stream()
                        .map(qualifiedContent -> qualifiedContent.getFile().toString())
                        .collect(Collectors.toList());

        this.registerPathsWithClassPool(filePaths);
    }

    void registerPathsWithClassPool(Collection<String> filePaths) throws NotFoundException {
        // Paths are appended one at a time, and the first one that cannot be added throws
        // NotFoundException and stops the rest.
        for (String path : filePaths) {
            this.classPool.appendClassPath(path);
        }
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public boolean isIncremental() {
        // Returning true lets the build offer incremental invocations, which transform sends to
        // IncrementalSwazzleTransformer.
        return true;
    }
}
