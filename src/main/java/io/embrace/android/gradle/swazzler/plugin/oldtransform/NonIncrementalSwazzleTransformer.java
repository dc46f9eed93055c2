/*
 * Implements the full, non-incremental swazzle pass. After the base run, every earlier output is
 * deleted through the output provider, and then every directory input and every deduplicated jar
 * input goes through the base swazzling methods. Input status is ignored, so the pass rebuilds the
 * whole output from scratch.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;

@Deprecated
class NonIncrementalSwazzleTransformer extends SwazzleTransformer {
    private static final Logger logger = Logger.newLogger(NonIncrementalSwazzleTransformer.class);

    NonIncrementalSwazzleTransformer(SwazzleTransform transform,
                                     ClassPool classPool,
                                     Swazzler swazzler,
                                     SwazzlerExtension swazzlerExtension,
                                     SmartSwazzlingManager smartSwazzlingManager,
                                     Boolean encodeExtractedFileNames) {
        // The constructor forwards everything to the base transformer unchanged.
        super(transform, classPool,  swazzler, swazzlerExtension, smartSwazzlingManager, encodeExtractedFileNames);
    }

    @Override
    void run(TransformInvocation invocation) throws Exception {
        super.run(invocation);
        // Clearing happens after the base run but before anything is written. This way, outputs
        // from inputs that no longer exist do not survive into this build.
        invocation.getOutputProvider().deleteAll();
        logger.info("Cleared transform output files.");
        logger.info("Swazzling all project input sources.");
        swazzleDirectoryInputs(invocation);
        swazzleJarInputs(invocation);
        logger.info("All project sources have been processed by the swazzler.");
    }

    /**
     * Directory inputs from all TransformInputs are collected and each is given to the base
     * swazzleDirectoryInput, which this class does not override.
     */
    void swazzleDirectoryInputs(TransformInvocation invocation) {
        logger.info("Swazzling all directory inputs.");
        long start = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        List<DirectoryInput> directoryInputs =
                invocation
                        .getInputs()
                        .stream()
                        .flatMap(transformInput -> transformInput.getDirectoryInputs().stream())
                        .collect(Collectors.toList());
        for (DirectoryInput directoryInput : directoryInputs) {
            this.swazzleDirectoryInput(outputProvider, directoryInput);
        }
        logger.info(String.format("Completed swazzling of all directory inputs in %dms.", System.currentTimeMillis() - start));
    }

    /**
     * Each jar is included whatever its status, because the output folder was just cleared and
     * every jar must be written again.
     */
    void swazzleJarInputs(TransformInvocation invocation) {
        logger.info("Swazzling all JAR inputs.");
        long start = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        Stream<JarInput> inputStream =
                invocation
                        .getInputs()
                        .stream()
                        .flatMap(transformInput -> transformInput.getJarInputs().stream());

        // The jar list is deduplicated before processing, so a duplicate jar is handled at most
        // once.
        List<JarInput> jarInputs = dedupeJarInput(inputStream.collect(Collectors.toList()));

        for (JarInput jarInput : jarInputs) {
            this.swazzleJarInput(outputProvider, jarInput);
        }

        logger.info(String.format("Completed swazzling of all JAR inputs in %dms.", System.currentTimeMillis() - start));
    }
}
