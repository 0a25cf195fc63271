/*
 * Tests ProcessUtil: the process identification is HOCON carrying the process id and host name,
 * and exec starts a class in a child JVM whose exit code reports success or failure. The classpath
 * is the folder holding the compiled main classes, given either directly or through a jar that has
 * only a manifest.
 */
package com.obnero.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

public class ProcessUtilTest {

    private static final List<String> NONE = Collections.emptyList();

    @Test
    public void identificationIsHoconWithPidAndHost() {
        Config identification = ConfigFactory.parseString(ProcessUtil.getProcessIdentification());
        assertEquals(ProcessUtil.getProcessIdEquivalent(), identification.getString("pId"));
        assertEquals(ProcessUtil.getCanonicalHostName(), identification.getString("cName"));
    }

    @Test
    public void execRunsClassInChildJvm(@TempDir Path temp) throws Exception {
        String classes = Paths.get(MapUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // MapUtil is run as a main class and must exit 0, while a class that does not exist must
        // give a nonzero exit.
        assertEquals(0, ProcessUtil.exec("com.obnero.util.MapUtil", NONE, classes, NONE).waitFor());
        assertEquals(0, ProcessUtil.exec("com.obnero.util.MapUtil", NONE, classes, NONE, Collections.singletonList("PATH")).waitFor());
        assertNotEquals(0, ProcessUtil.exec("com.obnero.util.Missing", NONE, classes, NONE).waitFor());

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The manifest's Class-Path points at the classes folder, and the JVM follows it, so
        // passing the jar alone as classpath still finds MapUtil.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, new File(classes).toURI().toString());
        File jar = temp.resolve("classpath.jar").toFile();
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        assertEquals(0, ProcessUtil.exec(MapUtil.class, NONE, jar.getPath(), NONE).waitFor());
    }
}
