package com.obnero.stubs;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for Java 8's system class loader, which is a URLClassLoader; on Java 9 and later it is
 * not. The test JVM starts with -Djava.system.class.loader naming this class, so that
 * DependencyUtil.JarClassLoading can add jars to the system class loader as it does on Java 8.
 */
public class Java8SystemClassLoader extends URLClassLoader {

    public Java8SystemClassLoader(ClassLoader parent) {
        // Starts with no URLs, unlike Java 8's loader, which holds the classpath.
        super(new URL[0], parent);
    }
}
