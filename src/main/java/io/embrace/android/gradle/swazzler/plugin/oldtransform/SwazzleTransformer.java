/*
 * Base class with the shared state and steps for swazzling the inputs of an AGP Transform. A
 * directory input is walked, and each class file goes to the Swazzler. Any file the Swazzler does
 * not handle is copied to the output at the same relative path. A JAR input is copied whole when
 * the smart swazzling rules skip it. Otherwise it is extracted into a temporary folder, its
 * classes are swazzled in place, and it is repacked into the output, with each class's result
 * reported to SmartSwazzlingManager. dedupeJarInput and jarInfo prepare the JAR list and the names
 * that these steps use.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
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
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javassist.ClassPool;

/**
 * What both transformers share: swazzling a whole directory or JAR input into its output, and
 * recording per JAR which classes were swazzled, so the smart swazzling rules can skip the rest
 * in later builds.
 */
@Deprecated
abstract class SwazzleTransformer {
    private static final Logger logger = Logger.newLogger(SwazzleTransformer.class);

    final SwazzleTransform transform;
    final ClassPool classPool;
    /**
     * Swazzles single files and byte arrays; a SwazzlerException from it is taken to mean the
     * class stays as it was.
     */
    final Swazzler swazzleExecutor;
    final SwazzlerExtension swazzlerExtension;
    /**
     * Decides which JARs and classes to skip and records, per JAR, which classes were swazzled and
     * which were not.
     */
    final SmartSwazzlingManager smartSwazzlingManager;
    final Boolean encodeExtractedFileNames;

    SwazzleTransformer(SwazzleTransform transform,
                       ClassPool classPool,
                       Swazzler swazzler,
                       SwazzlerExtension swazzlerExtension,
                       SmartSwazzlingManager smartSwazzlingManager,
                       Boolean encodeExtractedFileNames) {
        this.transform = transform;
        this.classPool = classPool;
        this.swazzleExecutor = swazzler;
        this.swazzlerExtension = swazzlerExtension;
        this.smartSwazzlingManager = smartSwazzlingManager;
        this.encodeExtractedFileNames = encodeExtractedFileNames;
    }

    /**
     * Only logs the variant and the setting; no input is processed here.
     */
    void run(TransformInvocation invocation) throws Exception {
        logger.info(String.format("Swazzle transform for variant %s {encodeExtractedFileNames=%s}.",
                invocation.getContext().getVariantName(), encodeExtractedFileNames));
    }

    /**
     * A JarInput gets a JAR location and any other content gets a directory location from the
     * output provider.
     */
    File getOutputFile(TransformOutputProvider outputProvider, QualifiedContent content) {
        Format format = content instanceof JarInput ? Format.JAR : Format.DIRECTORY;
        return outputProvider.getContentLocation(content.getName(), content.getContentTypes(), content.getScopes(), format);
    }

    /**
     * Swazzles every class of the directory into the output; everything else is copied.
     */
    void swazzleDirectoryInput(TransformOutputProvider outputProvider,
                               DirectoryInput directoryInput) throws SwazzleTransformException {
        Path source = directoryInput.getFile().toPath();
        File output = getOutputFile(outputProvider, directoryInput);
        // The walk stream holds open directory handles, so it is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(source)) {
            // Only regular files are collected, so empty folders are not recreated in the output.
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                boolean swazzled = false;
                // Only class files go to the Swazzler. A SwazzlerException is logged at debug
                // level and the file falls back to a plain copy.
                if (FileUtils.isClassFile(file.getFileName().toString())) {
                    try {
                        // A true result counts as handled and skips the copy below.
                        swazzled = swazzleExecutor.swazzleFile(file.toFile(), output);
                    } catch (SwazzlerException e) {
                        logger.debug(String.format("Copying %s unswazzled.", file), e);
                    }
                }
                if (!swazzled) {
                    // Relativizing keeps the folder layout, e.g. source/com/a/B.class goes to
                    // output/com/a/B.class. Resolving the relative path as a string works even
                    // when the two paths come from different file systems.
                    Path target = output.toPath().resolve(source.relativize(file).toString());
                    // Parent folders are created first because Files.copy does not create them.
                    Files.createDirectories(target.getParent());
                    // REPLACE_EXISTING overwrites output left from an earlier run instead of
                    // failing.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // One IOException ends the whole directory; files copied before it stay in the output.
            throw new SwazzleTransformException("An exception was thrown while swazzling the directory " + source, e);
        }
    }

    /**
     * Extracts the JAR, swazzles its classes that the rules do not skip, and packs it again into the
     * output with its entries in their original order.
     */
    void swazzleJarInput(TransformOutputProvider outputProvider, JarInput jar) throws SwazzleTransformException {
        // The smart swazzling rules are keyed by jarInfo's name, not by the file name.
        String jarName = jarInfo(jar).getJarName();
        Path target = getOutputFile(outputProvider, jar).toPath();
        try {
            // Created before either branch, because both branches write to target.
            Files.createDirectories(target.getParent());
            // A skipped JAR is copied byte for byte, without extraction or any record of its
            // classes.
            if (smartSwazzlingManager.shouldSkipJar(jarName)) {
                logger.debug(String.format("Smart swazzling rules skip JAR %s.", jarName));
                Files.copy(jar.getFile().toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            // Each JAR gets its own temporary folder, which the finally block removes.
            Path extracted = Files.createTempDirectory("embrace-swazzle");
            try (ZipFile zip = new ZipFile(jar.getFile())) {
                // LinkedHashMap keeps insertion order, so the repacked entries follow the order of
                // the input JAR.
                Map<ZipEntry, Path> files = new LinkedHashMap<>();
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Directory entries are dropped, so the repacked JAR contains only file
                    // entries.
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // The file is extracted under a name that may be encoded, but the repacked
                    // entry keeps the entry's original name.
                    Path file = extracted.resolve(extractedFileName(entry.getName()));
                    Files.createDirectories(file.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                    files.put(entry, file);
                    // Swazzled right after extraction, so the temporary file already holds the
                    // final bytes when repacking starts.
                    if (FileUtils.isClassFile(entry.getName())) {
                        swazzleExtractedClass(jarName, entry.getName(), file);
                    }
                }
                // Each entry is written as a new ZipEntry that carries only the name, so the
                // original timestamps, comments and extra fields are not copied.
                try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
                    for (Map.Entry<ZipEntry, Path> file : files.entrySet()) {
                        out.putNextEntry(new ZipEntry(file.getKey().getName()));
                        Files.copy(file.getValue(), out);
                        out.closeEntry();
                    }
                }
            } finally {
                // Files.walk lists a folder before its contents. Reverse order deletes the
                // contents first, so each folder is empty when its own delete runs.
                try (Stream<Path> paths = Files.walk(extracted)) {
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        } catch (IOException e) {
            // Wraps an IOException from copying, extraction, swazzling or repacking together with
            // the JAR's path. The inner finally has already removed the temporary folder by this
            // point.
            throw new SwazzleTransformException("An exception was thrown while swazzling the JAR " + jar.getFile(), e);
        }
    }

    private void swazzleExtractedClass(String jarName, String entryName, Path file) throws IOException {
        // Entry 'com/a/B.class' gives class name 'com.a.B', and an inner class keeps its '$', as
        // in 'com.a.B$C'.
        String className = entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.');
        // A skipped class stays as extracted and is recorded neither way.
        if (smartSwazzlingManager.shouldSkipClass(jarName, className)) {
            return;
        }
        byte[] swazzled = null;
        try {
            // A SwazzlerException is logged and then handled the same way as a null result.
            swazzled = swazzleExecutor.swazzleBytes(Files.readAllBytes(file));
        } catch (SwazzlerException e) {
            logger.debug(String.format("Keeping %s of %s unswazzled.", className, jarName), e);
        }
        // A null result, whether from the Swazzler or after an exception, records the class as
        // unswazzled. Otherwise the new bytes replace the extracted file before repacking.
        if (swazzled == null) {
            smartSwazzlingManager.addUnswazzledClass(jarName, className);
        } else {
            Files.write(file, swazzled);
            smartSwazzlingManager.addSwazzledClass(jarName, className);
        }
    }

    /**
     * With encodeExtractedFileNames, each upper case letter is marked with '^', so names that
     * differ only in case stay distinct on a file system that ignores case.
     */
    String extractedFileName(String entryName) {
        // Example: 'com/a/MyClass.class' becomes 'com/a/^My^Class.class'. The pattern matches only
        // ASCII capitals.
        return encodeExtractedFileNames ? entryName.replaceAll("([A-Z])", "^$1") : entryName;
    }

    /**
     * The same JAR can be handed over twice, under its coordinates (before AGP 4.2) and under a
     * name derived from its file; only the first input of each file is kept.
     */
    List<JarInput> dedupeJarInput(List<JarInput> jarInputs) {
        // Keyed by absolute file, so one file reached through different relative paths counts
        // once. The LinkedHashMap keeps the first input seen and preserves input order.
        Map<File, JarInput> unique = new LinkedHashMap<>();
        for (JarInput jarInput : jarInputs) {
            // putIfAbsent returns the input already stored for a repeated file; the newer input is
            // then only logged.
            if (unique.putIfAbsent(jarInput.getFile().getAbsoluteFile(), jarInput) != null) {
                JarInfo info = jarInfo(jarInput);
                logger.debug(String.format("Skipping duplicated JAR input %s {%s}.", info.getJarName(), info.getJarType().getType()));
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * A name with ':' is a library's coordinates (before AGP 4.2).
     */
    static JarInfo jarInfo(JarInput jarInput) {
        String name = jarInput.getName();
        // E.g. 'group:lib:1.0' gives PRE_4_2, and any name without ':' gives POST_4_2.
        return new JarInfo(name, name.contains(":") ? JarInfo.JarType.PRE_4_2 : JarInfo.JarType.POST_4_2);
    }
}
