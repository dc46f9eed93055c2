/*
 * Implements the incremental swazzle pass, driven by the change status the build reports for each
 * input. After the base run, each directory input's changed files are handled first, then the jar
 * inputs. Each change is swazzled, copied or deleted in the output path that getOutputFile takes
 * from the output provider. A class file falls back to a plain copy when the swazzle executor
 * returns false or throws a SwazzlerException. Jar inputs are filtered by status unless a forced
 * overwrite is configured, then deduplicated and processed, and the destination folder's jar list
 * is logged.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;

@Deprecated
class IncrementalSwazzleTransformer extends SwazzleTransformer {
    private static final Logger logger = Logger.newLogger(IncrementalSwazzleTransformer.class);

    IncrementalSwazzleTransformer(SwazzleTransform transform,
                                  ClassPool classPool,
                                  Swazzler swazzler,
                                  SwazzlerExtension swazzlerExtension,
                                  SmartSwazzlingManager smartSwazzlingManager,
                                  Boolean encodeExtractedFileNames) {
        // All collaborators are handed unchanged to the base transformer, which owns them.
        super(transform, classPool, swazzler, swazzlerExtension, smartSwazzlingManager, encodeExtractedFileNames);
    }

    @Override
    void run(TransformInvocation invocation) throws Exception {
        // The base run happens before any input is read or written, so anything it prepares is in
        // place for both passes below.
        super.run(invocation);
        logger.info("Swazzling all project input sources.");
        // Directories are processed fully before any jar, and both passes run on the calling
        // thread one input at a time.
        swazzleDirectoryInputs(invocation);
        swazzleJarInputs(invocation);
        logger.info("All project sources have been processed by the swazzler.");
    }

    /**
     * Only the files listed in getChangedFiles are visited, so a directory input with no changes
     * writes nothing. Each changed path keeps its position relative to the input directory. For
     * example, input directory /in, changed file /in/a/B.class and output directory /out give the
     * target /out/a/B.class.
     */
    @Override
    void swazzleDirectoryInput(TransformOutputProvider outputProvider,
                               DirectoryInput directoryInput) throws SwazzleTransformException {

        // We need to know first which output file is going to be affected by this directory.
        File candidateOutputFile = Paths.get(getOutputFile(outputProvider, directoryInput).getPath()).toFile();

        // Now we iterate through the changes making changes to the candidate output file.
        for (Map.Entry<File, Status> changedFileEntry : directoryInput.getChangedFiles().entrySet()) {
            File file = changedFileEntry.getKey();
            // relativize strips the input directory prefix from the changed path, and the
            // remainder is joined onto the output directory.
            File targetFile = Paths.get(
                    candidateOutputFile.getPath(),
                    Paths.get(directoryInput.getFile().getPath()).relativize(Paths.get(file.getPath())).toString()
            ).toFile();
            Status status = changedFileEntry.getValue();
            try {
                // Only CHANGED, ADDED and REMOVED have cases, so a file with any other status
                // passes through the switch with no action.
                switch (status) {
                    case CHANGED:
                    case ADDED:
                        boolean copyDirectory;
                        // Only regular files with a class file name go to the swazzler;
                        // directories and other resources always take the copy branch.
                        if (file.isFile() && FileUtils.isClassFile(file.getName())) {
                            // We swazzle the contents of the file in the input directory and results are copied to the output file.
                            try {
                                logger.debug(String.format("Swazzling file from directory input {reason=%s, src=%s, dest=%s}.", status, file, targetFile));
                                // The executor receives the output root rather than targetFile. A
                                // false return means the class was not written as swazzled, so the
                                // original is copied instead.
                                copyDirectory = !swazzleExecutor.swazzleFile(file, candidateOutputFile);
                            } catch (SwazzlerException e) {
                                logger.debug(String.format("An exception was thrown while swazzling file and will be ignored {src=%s, dest=%s}", file, targetFile), e);
                                // The swazzler error is logged at debug level and swallowed, so
                                // the unmodified file is copied and the build carries on.
                                copyDirectory = true;
                            }
                        } else {
                            copyDirectory = true;
                        }

                        if (copyDirectory) {
                            final Path srcDir = Paths.get(file.getPath());

                            // On a regular file, the walk visits only that file and its relative
                            // path is empty, so it is copied onto targetFile itself, whose parent
                            // is made first. On a directory, the whole tree is recreated under
                            // targetFile.
                            targetFile.getParentFile().mkdirs();
                            // When srcDir is a directory, the walk recreates every subdirectory
                            // and file under targetFile. When it is a single file, only that file
                            // is visited.
                            Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {

                                @Override
                                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                    // REPLACE_EXISTING lets a CHANGED file overwrite the output
                                    // left by an earlier run. The destination is the visited path
                                    // made relative to srcDir and joined onto targetFile.
                                    Files.copy(file, Paths.get(targetFile.getPath(), srcDir.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                                    return FileVisitResult.CONTINUE;
                                }

                                @Override
                                public FileVisitResult preVisitDirectory(Path dir,
                                                                         BasicFileAttributes attrs) {
                                    // Each directory is created in the output before its files are
                                    // visited, so the copies in visitFile have a parent to land
                                    // in.
                                    Paths.get(targetFile.getPath(), srcDir.relativize(dir).toString()).toFile().mkdirs();
                                    return FileVisitResult.CONTINUE;
                                }
                            });
                        }
                        break;
                    case REMOVED:
                        logger.debug(String.format("Removing file from directory input {reason=%s, file=%s}.", status, targetFile.getPath()));
                        // The source is already gone, so only the mirrored output path is deleted.
                        // If that path does not exist, Files.delete throws and the failure
                        // surfaces below as a SwazzleTransformException.
                        deleteDirectoryRecursion(Paths.get(targetFile.getPath()));
                        break;
                }

            } catch (IOException ioException) {
                // Any copy or delete IOException stops the whole directory input and is reported
                // with the source file and the output root.
                throw new SwazzleTransformException(
                        String.format(
                                "An exception was thrown while swazzling the directory dependency {src=%s, dest=%s}.",
                                file,
                                candidateOutputFile
                        ), ioException
                );
            }
        }
    }

    /**
     * Deletion is depth-first: children are removed before their parent, because Files.delete only
     * removes empty directories. NOFOLLOW_LINKS makes a symbolic link to a directory count as a
     * plain entry, so the link itself is deleted and its target is left alone.
     */
    private void deleteDirectoryRecursion(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                for (Path entry : entries) {
                    deleteDirectoryRecursion(entry);
                }
            }
        }
        Files.delete(path);
    }


    /**
     * Each jar's own status picks the action: copy, swazzle through the base implementation, or
     * delete the matching output jar.
     */
    @Override
    public void swazzleJarInput(TransformOutputProvider outputProvider,
                                JarInput jar) throws SwazzleTransformException {
        File srcFile = jar.getFile();
        Status status = jar.getStatus();
        Path targetFile = Paths.get(getOutputFile(outputProvider, jar).getPath());
        try {
            switch (status) {
                case NOTCHANGED:
                    /*
                     * If the JAR hasn't changed a simple copy is enough.
                     * Since the transform has provided us the output file, if that output file was already
                     * present it will be replaced.
                     */
                    logger.debug(String.format("Copying/Replacing same JAR input {reason=%s, src=%s, dest=%s}.", status, srcFile, targetFile));
                    // The output provider supplies a fixed path for this jar, and REPLACE_EXISTING
                    // overwrites whatever an earlier run left there.
                    Files.copy(Paths.get(srcFile.getPath()), targetFile, StandardCopyOption.REPLACE_EXISTING);
                    break;
                case CHANGED:
                case ADDED:
                    logger.debug(String.format("Swazzling JAR input {reason=%s, src=%s}.", status, srcFile));
                    // Added or changed jars get the full base swazzling treatment.
                    super.swazzleJarInput(outputProvider, jar);
                    break;
                case REMOVED:
                    logger.debug(String.format("Removing JAR input {reason=%s, file=%s}.", status, srcFile));
                    // Only the output jar is removed. A missing output makes Files.delete throw,
                    // and that is wrapped below.
                    Files.delete(targetFile);
                    break;
            }
        } catch (IOException ioException) {
            throw new SwazzleTransformException("An exception was thrown while swazzling the JAR dependency: " + srcFile, ioException);
        }
    }

    /**
     * Directory inputs from every TransformInput are gathered into one list and processed in
     * order, with the total elapsed milliseconds logged at the end.
     */
    private void swazzleDirectoryInputs(TransformInvocation invocation) {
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

    private void swazzleJarInputs(TransformInvocation invocation) {
        logger.info("Swazzling JAR inputs.");
        long start = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        Stream<JarInput> jarInputStream =
                invocation
                        .getInputs()
                        .stream()
                        .flatMap(transformInput -> transformInput.getJarInputs().stream());

        List<JarInput> filteredJarInputs;

        // With forced overwrite off, NOTCHANGED jars are dropped and their earlier outputs stay as
        // they are. With it on, every jar passes, and NOTCHANGED ones are copied again.
        if (!swazzlerExtension.getForceIncrementalOverwrite().get()) {
            filteredJarInputs = jarInputStream.filter(transformInput -> transformInput.getStatus() != Status.NOTCHANGED).collect(Collectors.toList());
        } else {
            filteredJarInputs = jarInputStream.collect(Collectors.toList());
        }

        // Deduplication happens after the status filter, so only the jars that survive the filter
        // are deduplicated.
        List<JarInput> jarInputs = dedupeJarInput(filteredJarInputs);

        logger.info(String.format("About to swazzle {%s} JARs.", jarInputs.size()));
        for (JarInput jarInput : jarInputs) {
            this.swazzleJarInput(outputProvider, jarInput);
        }
        logger.info(String.format("Completed Swazzling {%s} JARs in %dms.", jarInputs.size(), System.currentTimeMillis() - start));

        // The listing uses the same filtered, deduplicated list that was just processed.
        logJarsInDestinationFolder(jarInputs, outputProvider);
    }

    /**
     * Renders a string list of the files in the destination folder of the jars. As input we accept
     * the JarInput list so we run with the same rules it has.
     */
    private void logJarsInDestinationFolder(List<JarInput> jarInputs, TransformOutputProvider outputProvider) {
        // With no jars there is no output path to derive a folder from, so the method returns
        // early.
        if (jarInputs.isEmpty()) {
            logger.debug("Empty JAR input list.");
            return;
        }

        JarInput jar = jarInputs.get(0);
        File firstPath = getOutputFile(outputProvider, jar);
        // The folder comes from the parent of the first jar's output file, so only that one folder
        // is listed.
        File destFolderFile = new File(Paths.get(firstPath.getPath()).getParent().toUri());
        // listFiles returns null when the folder is not a directory or cannot be read, and that
        // case is checked next.
        File[] files = destFolderFile.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) {
            logger.debug("Couldn't retrieve destination folder JAR list.");
        } else {
            // Files are sorted in their natural path order, and only their names are joined with
            // commas.
            String list = Arrays.stream(files).sorted().map(File::getName).collect(Collectors.joining(", "));
            logger.debug(String.format("{%d} JARs in dest directory: %s", files.length, list));
        }

    }
}
