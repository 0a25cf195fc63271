/*
 * Tests DependencyUtil's Maven handling: parsing coordinates and rendering them as Ivy jar names,
 * repository paths and S3 keys; listing jar URLs in a directory; resolving packages through
 * Spark's Ivy support against a local file repository built once for the class; and registering
 * repository credentials with Ivy. The resolution tests share that repository, and each uses its
 * own Ivy folder.
 */
package com.obnero.util;

import com.obnero.core.model.DependencyResolutionException;
import com.obnero.util.DependencyUtil.DependencyList;
import com.obnero.util.DependencyUtil.IvyJarFilter;
import com.obnero.util.DependencyUtil.MavenPackage;
import com.obnero.util.DependencyUtil.MavenPackageCollection;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import org.apache.ivy.util.Credentials;
import org.apache.ivy.util.url.CredentialsStore;
import org.apache.spark.SparkConf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DependencyUtilTest {

    @TempDir
    static Path temp;

    private static String repository;

    /**
     * A Maven repository holding only com.example:sample:1.0, a pom and an empty jar.
     */
    @BeforeAll
    public static void createRepository() throws Exception {
        // The group/artifact/version directory layout is what a Maven repository lookup expects.
        Path version = Files.createDirectories(temp.resolve("repo/com/example/sample/1.0"));
        Files.write(version.resolve("sample-1.0.pom"), ("<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId>"
                + "<artifactId>sample</artifactId><version>1.0</version></project>").getBytes());
        // Closing the stream at once writes a jar with only a manifest, which is enough for
        // resolution to find a file.
        new JarOutputStream(new FileOutputStream(version.resolve("sample-1.0.jar").toFile()), new Manifest()).close();
        // A file: URL, so resolution needs no network.
        repository = temp.resolve("repo").toUri().toURL().toString();
    }

    @Test
    public void parsesAndRendersCoordinates() {
        // The constructor splits on commas, and add appends one more package and returns the
        // collection, so calls chain.
        MavenPackageCollection packages = new MavenPackageCollection("org.foo:bar:1.0,org.foo:bar:1.1-SNAPSHOT").add("g", "a", "2");
        assertEquals("org.foo:bar:1.0,org.foo:bar:1.1-SNAPSHOT,g:a:2", packages.asCommaSeparatedCoordinatesList());

        MavenPackage release = MavenPackage.fromCoordinate("org.foo:bar:1.0");
        // Ivy jar names join group and artifact with an underscore, then add a dash and the
        // version.
        assertEquals("org.foo_bar-1.0.jar", release.toIvyJarName());
        assertEquals("org/foo/bar/1.0/bar-1.0.jar", release.getRelativeUrl());
        assertEquals("s3://bucket/releases/org/foo/bar/1.0/bar-1.0.jar", release.getJarLocationOnS3("bucket"));
        // A version ending in -SNAPSHOT is keyed under snapshots, a release under releases.
        assertEquals("snapshots/org/foo/bar/1.1-SNAPSHOT/bar-1.1-SNAPSHOT.jar", MavenPackage.fromCoordinate("org.foo:bar:1.1-SNAPSHOT").getBucketKey());
    }

    @Test
    public void listsJarsAndIvyNamedJars() throws Exception {
        File dir = Files.createDirectories(temp.resolve("listing")).toFile();
        for (String name : new String[]{"org.foo_bar-1.0.jar", "other.JAR", "lib.zip", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }
        // .jar in any letter case and .zip count as archives; other extensions are skipped.
        assertEquals(new HashSet<>(Arrays.asList(url(dir, "org.foo_bar-1.0.jar"), url(dir, "other.JAR"), url(dir, "lib.zip"))),
                new HashSet<>(DependencyUtil.getJarUrlsInDirectory(dir)));
        assertEquals(3, DependencyUtil.getJarUrlsInDirectoryAsArray(dir).length);

        MavenPackageCollection bar = new MavenPackageCollection("org.foo:bar:1.0");
        // IvyJarFilter keeps only the Ivy-named jars of the given packages; with the second
        // argument false, as below, all three archive files pass.
        assertEquals(Arrays.asList(url(dir, "org.foo_bar-1.0.jar")), DependencyUtil.getUrlsInDirectory(dir, new IvyJarFilter(bar)));
        assertEquals(3, DependencyUtil.getUrlsInDirectory(dir, new IvyJarFilter(bar, false)).size());
    }

    @Test
    public void resolvesThroughSparkIntoIvyFolder() {
        Path ivy = temp.resolve("ivy15");
        // Arguments are excludes, package coordinates, repository URL and Ivy folder; the result
        // is the resolved jar paths.
        String paths = DependencyUtil.resolveMavenDependencies(
                new DependencyList("", "com.example:sample:1.0", repository, ivy.toString()), getClass().getClassLoader());
        // The jar lands in the Ivy folder's jars subfolder under its Ivy name.
        assertEquals(ivy.resolve("jars/com.example_sample-1.0.jar").toString(), paths);
        assertTrue(Files.exists(Paths.get(paths)));

        assertThrows(DependencyResolutionException.class, () -> DependencyUtil.resolveMavenDependencies(
                new DependencyList("", "com.example:missing:1.0", repository, ivy.toString()), getClass().getClassLoader()));
    }

    @Test
    public void resolvesFromSparkJarsFolderOnSystemClassLoader() throws Exception {
        // Copy the jar holding Spark's core classes into a folder used as the Spark jars
        // directory; the test then expects that jar on the system class loader, and the cast only
        // works if that loader is a URLClassLoader.
        Path sparkCore = Paths.get(SparkConf.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jars = Files.createDirectories(temp.resolve("sparkjars"));
        Path copied = Files.copy(sparkCore, jars.resolve(sparkCore.getFileName()));
        Path ivy = temp.resolve("ivy16");

        String paths = DependencyUtil.resolveMavenDependencies(jars.toFile(), jarsConfig(repository, ivy), "token");
        assertEquals(ivy.resolve("jars/com.example_sample-1.0.jar").toString(), paths);
        assertTrue(Arrays.asList(((URLClassLoader) ClassLoader.getSystemClassLoader()).getURLs()).contains(copied.toUri().toURL()));

        // A repositories value that is not a URL must make resolution fail.
        assertThrows(DependencyResolutionException.class,
                () -> DependencyUtil.resolveMavenDependencies(jars.toFile(), jarsConfig("no url", ivy), "token"));
    }

    @Test
    public void registersCredentialsWithIvy() throws Exception {
        DependencyUtil.addCredentialsToIvy("repo.example.com", "user", "secret", getClass().getClassLoader());
        // The realm name is fixed, and the host must match the one passed above.
        Credentials credentials = CredentialsStore.INSTANCE.getCredentials("zs-aws", "repo.example.com");
        assertArrayEquals(new String[]{"user", "secret"}, new String[]{credentials.getUserName(), credentials.getPasswd()});
    }

    private static Config jarsConfig(String repositories, Path ivy) {
        Map<String, String> values = new HashMap<>();
        values.put("excludes", "");
        values.put("packages", "com.example:sample:1.0");
        values.put("repositories", repositories);
        values.put("ivy", ivy.toString());
        return ConfigFactory.parseMap(values);
    }

    private static URL url(File dir, String name) throws Exception {
        return new File(dir, name).toURI().toURL();
    }
}
