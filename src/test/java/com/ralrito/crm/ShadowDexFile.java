/*
 * Replaces DexFile under Robolectric, so that opening any file succeeds and listing its entries
 * yields the dotted names of the classes under the ARouter routes package on the class path,
 * whether they sit in a jar or in a directory. entries gathers them into a sorted set, so a class
 * found twice is listed once.
 */
package com.ralrito.crm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import dalvik.system.DexFile;

/**
 * The host's part of ARouter under Robolectric: there is no installed apk with dex files to scan,
 * so a "dex file" lists the route classes (com/alibaba/android/arouter/routes) on the class path.
 */
@Implements(DexFile.class)
public class ShadowDexFile {
    private static final String ROUTES = "com/alibaba/android/arouter/routes";

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        Set<String> names = new TreeSet<>();
        // getResources returns every class-path root that holds the package, so the routes of the
        // app and of its libraries are all gathered.
        Enumeration<URL> urls = ShadowDexFile.class.getClassLoader().getResources(ROUTES);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    add(names, entry.getName());
                }
            } else {
                // Only the direct children of a directory are listed; a null listing counts as
                // empty.
                File[] files = new File(url.toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    add(names, ROUTES + "/" + file.getName());
                }
            }
        }
        return Collections.enumeration(names);
    }

    @Implementation
    protected void close() {
    }

    private static void add(Set<String> names, String path) {
        // The whole jar is scanned, so this filter keeps only class files directly or deeper under
        // the routes folder and drops manifest and other entries. For example, ROUTES + "/X.class"
        // becomes the dotted name ending in .X.
        if (path.startsWith(ROUTES + "/") && path.endsWith(".class")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }
}
