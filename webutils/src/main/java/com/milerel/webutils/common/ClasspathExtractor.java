package com.milerel.webutils.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Extract file(s) from the classpath to a specified directory
 */
public final class ClasspathExtractor {

    private static final Logger LOG = Logger.getLogger(ClasspathExtractor.class.getName());
    
    //everything in this folder will be copied to the file system
    private String sourceDirectory;
    
    //copied files will be placed here
    private String targetDirectory;
    private final ClassLoader classLoader;
    private static final String WORKING_DIR = System.getProperty("user.dir");
    
    
    /**
     * Extract files from the classpath to a folder in the filesystem
     * 
     * @param sourceDirectory directory within the classpath to copy files from
     * @param targetDirectory directory on the file system
     * @param classLoader the classloader containing the resources to copy
     * @throws IOException if something goes wrong
     * @throws IllegalStateException if something goes wrong
     */
    public static void extractDirectory(final String sourceDirectory, final String targetDirectory, ClassLoader classLoader) throws IOException {
        final ClasspathExtractor classpathExtractor = new ClasspathExtractor(sourceDirectory, targetDirectory, classLoader);
        classpathExtractor.extract();
    }
    
    /**
     * Extract files from the classpath to a folder in the filesystem
     * @param sourceDirectory directory within the classpath to copy files from 
     * @param targetDirectory directory on the file system
     * @param classLoader classloader containing the resources to copy
     * @throws IOException if something goes wrong
     */
    private ClasspathExtractor(final String sourceDirectory, final String targetDirectory, ClassLoader classLoader) throws IOException {
        this.sourceDirectory = sourceDirectory;
        this.targetDirectory = targetDirectory;
        this.classLoader = classLoader;
    }
    
    /**
     * Perform the copy 
     * @throws IOException if we cannot read / write a file in the filesystem
     * @throws IllegalStateException if we cannot find resource on the classpath
     */
    private void extract() throws IOException {
        // Wraps the source in slashes, e.g. "web" becomes "/web/"; the class loader is asked for
        // it without the leading slash. This rewrites the field, so each instance is extracted
        // once; extractDirectory builds a fresh instance per call. A relative target is resolved
        // from the working directory.
        this.sourceDirectory = "/" + sourceDirectory + "/";
        
        final URL dirURL = classLoader.getResource(this.sourceDirectory.substring(1));
        // Jar entry names have no leading slash, so the prefix "web/" is matched. The trailing
        // slash keeps a sibling such as "webapp/x" from matching.
        final String path = this.sourceDirectory.substring(1);
        

        if (dirURL != null) {
            switch (dirURL.getProtocol()) {
                case "file":
                    // Like the jar branch, the contents land directly in target.
                    FileUtils.copyDirectory(FileUtils.toFile(dirURL), new File(targetDirectory));
                    break;
                case "jar":
                    final JarURLConnection jarConnection = (JarURLConnection) dirURL.openConnection();
                    final ZipFile jar = jarConnection.getJarFile();

                    // Every entry of the whole jar is scanned, and only those under the prefix are
                    // kept.
                    final Enumeration<? extends ZipEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String name = entry.getName();
                        if (!name.startsWith(path)) {
                            continue;
                        }
                        // Example: "web/css/a.css" gives "css/a.css". The "web/" directory entry
                        // itself gives an empty tail, which maps to the target directory.
                        String entryTail = name.substring(path.length());
                        final File file = new File(targetDirectory + File.separator + entryTail);

                        if (entry.isDirectory()) {
                            // mkdir creates one level only, so a parent must come before its
                            // children in entry order. A file whose parent is missing fails with
                            // an IOException when it is opened. A false result here, including for
                            // an existing directory, is only logged.
                            boolean wasMade = file.mkdir();
                            if (!wasMade) {
                                LOG.log(Level.WARNING, "Could not create directory : {0}", file.getName());
                            }
                        }
                        else {
                            // Try-with-resources closes both streams, which also flushes the
                            // buffered output.
                            try (final InputStream is = jar.getInputStream(entry);
                                    final OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                                int readCount;
                                byte[] buffer = new byte[4096];
                                // read returns -1 at end of stream; the loop stops on any
                                // non-positive count.
                                while ((readCount = is.read(buffer)) > 0) {
                                    os.write(buffer, 0, readCount);
                                }
                            }
                        }
                    }
                    break;
                default:
                    // Only "file" and "jar" URLs are supported.
                    throw new IllegalStateException("don't know how to handle extracting from " + dirURL);
            }
        } else {
            throw new IllegalStateException("can't find " + this.sourceDirectory + " on the classpath");
        }
    }
    
    /**
     * Extract a single file to the filesystem
     * @param classLoader classloader containing resource
     * @param prefix directory in filesystem to place copied resource
     * @param fileName filename to copy
     * @throws IOException if the file is not on the classpath or we cannot read / write a file in the filesystem
     */
    public static void extractFile(ClassLoader classLoader, String prefix, String fileName) throws IOException {
        // ClassLoader.getResource takes names without a leading slash, e.g. "static/app.js".
        final URL inputUrl = classLoader.getResource(prefix + "/" + fileName);
        if (inputUrl == null) {
            throw new FileNotFoundException("can't find " + prefix + "/" + fileName + " on the classpath");
        }
        // The destination is relative to user.dir, read once when the class is loaded.
        final File dest = new File(WORKING_DIR + "/" + prefix + "/" + fileName);
        FileUtils.copyURLToFile(inputUrl, dest);
    }
    
}
