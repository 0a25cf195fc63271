/*
 * Resolves Maven packages by calling Spark's DependencyUtils.resolveMavenDependencies through
 * reflection, so the Spark and Ivy classes come from a jar directory chosen at run time. The
 * Config-based entry point first lists the jars in that directory and adds each one to the system
 * class loader. It then wraps the jars in a child URLClassLoader and registers a token in Ivy's
 * credential store for the repository host. Next it reads the package settings into a
 * DependencyList and invokes Spark, making up to three attempts. Every failure leaves as a
 * DependencyResolutionException. Nested helper types model Maven coordinates, derive Ivy jar names
 * and S3 keys from them, and filter directory listings.
 */
package com.obnero.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;
import com.obnero.core.model.DependencyResolutionException;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scala.Option;

public class DependencyUtil {
    /**
     * Used only by the retry loop to log each attempt and each failure.
     */
    private static Logger logger = LogManager.getLogger(DependencyUtil.class);

    /**
     * Collection view over a list of MavenPackage. Iteration and size delegate to that list, and
     * add(String, String, String) appends to it, so a list passed in must support add.
     */
    public static class MavenPackageCollection extends AbstractCollection<MavenPackage> {
        private final List<MavenPackage> mavenPackages;

        public MavenPackageCollection(List<MavenPackage> mavenPackages) {
            this.mavenPackages = mavenPackages;
        }

        public MavenPackageCollection(String packages) {
            this(getMavenPackageCollectionFromPackagesString(packages));
        }

        /**
         * Splits on commas without trimming. So "a:b:1,c:d:2" gives two packages, but "a:b:1,
         * c:d:2" gives a second group id of " c". Null gives an empty ArrayList. An empty string
         * gives one empty coordinate, which fromCoordinate cannot split into three parts.
         */
        private static List<MavenPackage> getMavenPackageCollectionFromPackagesString(String packages) {
            if (packages == null) return new ArrayList<>();
            return Arrays.asList(packages.split(","))
                    .stream()
                    .map(pckg -> MavenPackage.fromCoordinate(pckg))
                    .collect(Collectors.toList());
        }

        /**
         * Returns this so several adds can be chained.
         */
        public MavenPackageCollection add(String groupId, String artifactId, String version) {
            mavenPackages.add(new MavenPackage(groupId, artifactId, version));
            return this;
        }

        /**
         * Reverses the String constructor: packages a:b:1 and c:d:2 join to "a:b:1,c:d:2".
         */
        public String asCommaSeparatedCoordinatesList() {
            return String.join(",", getPackageListAsString());
        }

        public List<String> getPackageListAsString() {
            return mavenPackages.stream().map(mavenPackage -> mavenPackage.asCoordinate()).collect(Collectors.toList());
        }

        @Override
        public Iterator<MavenPackage> iterator() {
            return mavenPackages.iterator();
        }

        @Override
        public int size() {
            return mavenPackages.size();
        }
    }

    /**
     * One artifact identified by group, artifact and version. The extension only affects
     * getJarFileName and therefore the S3 key. equals is not overridden, so two instances with the
     * same fields count as different elements.
     */
    public static class MavenPackage {
        private final String extension;
        private final String artifactId;
        private final String groupId;
        private final String version;

        public String getArtifactId() {
            return artifactId;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getVersion() {
            return version;
        }

        /**
         * Defaults the extension to "jar".
         */
        public MavenPackage(String groupId, String artifactId, String version) {
            this(groupId, artifactId, version, "jar");
        }

        public MavenPackage(String groupId, String artifactId, String version, String extension) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.extension = extension;
        }

        public String asCoordinate() {
            return String.format("%s:%s:%s", groupId, artifactId, version);
        }

        /**
         * Parses "group:artifact:version". The assert runs only when assertions are enabled.
         * Without it, fewer than three parts throw ArrayIndexOutOfBoundsException, and any parts
         * after the third are dropped.
         */
        public static MavenPackage fromCoordinate(String pckg) {
            String[] pckgParts = pckg.split(":");
            assert pckgParts.length == 3;
            MavenPackage mavenPackage = new MavenPackage(pckgParts[0], pckgParts[1], pckgParts[2]);
            return mavenPackage;
        }

        /**
         * Flat name that IvyJarFilter matches against. org.foo, bar and 1.0 give
         * "org.foo_bar-1.0.jar": the group keeps its dots, and the name always ends in .jar
         * whatever the extension.
         */
        public String toIvyJarName() {
            String ivyJarName = String.format("%s_%s-%s.jar", groupId, artifactId, version);
            return ivyJarName;
        }

        /**
         * Fixed "/" rather than File.separator, so relative URLs and bucket keys look the same on
         * every OS.
         */
        String seperator = "/";

        public String getJarLocationOnS3(String bucketName) {
            String bucketKey = getBucketKey();
            String jarLocationOnS3 = String.format("s3://%s/%s", bucketName, bucketKey);
            return jarLocationOnS3;
        }

        public String getBucketKey() {
            String bucketKey = getRelativeUrl();
            // The test is case-sensitive: "1.0-SNAPSHOT" goes under snapshots/, while
            // "1.0-snapshot" goes under releases/.
            if (getVersion().contains("SNAPSHOT")) bucketKey = "snapshots/" + bucketKey;
            else bucketKey = "releases/" + bucketKey;
            return bucketKey;
        }

        /**
         * Group dots become slashes, followed by artifact, version and file name, as in
         * org/foo/bar/1.0/bar-1.0.jar.
         */
        public String getRelativeUrl() {
            return getGroupId().replace(".", seperator) + seperator
                    + getArtifactId() + seperator + getVersion() + seperator
                    + getJarFileName();
        }

        public String getJarFileName() {
            return getArtifactId() + "-" + version + "." + extension;
        }

        @Override
        public String toString() {
            return asCoordinate();
        }
    }

    /**
     * Matches a file name against every package's Ivy jar name, ignoring case; passing false
     * inverts the result. With {org.foo:bar:1.0}, "ORG.FOO_BAR-1.0.JAR" is accepted as an include
     * and rejected as an exclude. An empty collection matches nothing, so the include form accepts
     * nothing and the exclude form accepts everything.
     */
    public static class IvyJarFilter implements FilenameFilter {
        private final Collection<MavenPackage> mavenPackages;
        private final boolean isIncludeFilter;

        public IvyJarFilter(Collection<MavenPackage> mavenPackages) {
            this(mavenPackages, true);
        }

        public IvyJarFilter(Collection<MavenPackage> mavenPackages, boolean isIncludeFilter) {
            this.mavenPackages = mavenPackages;
            this.isIncludeFilter = isIncludeFilter;
        }

        @Override
        public boolean accept(File dir, String name) {
            boolean isInclude = mavenPackages.stream()
                    .anyMatch(mavenPackage -> mavenPackage.toIvyJarName().equalsIgnoreCase(name));
            return isIncludeFilter ? isInclude : !isInclude;
        }
    }

    /**
     * Looks at names only, ignoring case, so "Lib.ZIP" passes, and so would a directory named
     * "x.jar".
     */
    public static class JarFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            String lower = name.toLowerCase();
            return lower.endsWith(".jar") || lower.endsWith(".zip");
        }
    }

    /**
     * listFiles returns null when the path is not a readable directory, and Arrays.stream then
     * throws NullPointerException. The URLs follow listFiles order, which is unspecified.
     * MalformedURLException is wrapped because the lambda cannot throw a checked exception.
     */
    public static List<URL> getUrlsInDirectory(File directory, FilenameFilter filenameFilter) {
        List<URL> urlList = Arrays.stream(directory.listFiles(filenameFilter))
                .map(file -> {
                    try {
                        return file.toURI().toURL();
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
        return urlList;
    }


    public static List<URL> getJarUrlsInDirectory(File directory) {
        return getUrlsInDirectory(directory, new JarFilter());
    }

    /**
     * Array form, as the URLClassLoader constructor needs.
     */
    public static URL[] getJarUrlsInDirectoryAsArray(File directory) {
        List<URL> dependencies = getJarUrlsInDirectory(directory);
        return dependencies.toArray(new URL[dependencies.size()]);
    }

    /**
     * baseSparkJarsDir must hold the Spark and Ivy jars. jarsConfig must hold the keys
     * DependencyList reads, and its repositories value is parsed as one URL whose host receives
     * the credentials. jwtToken is stored as the password, under the user name "JWT_TOKEN".
     */
    public static String resolveMavenDependencies(File baseSparkJarsDir, Config jarsConfig, String jwtToken) {
        try {
            URL[] jarUrlsInDirectoryAsArray = getJarUrlsInDirectoryAsArray(baseSparkJarsDir);
            // This requires the system class loader to be a URLClassLoader; otherwise
            // JarClassLoading throws and the outer catch wraps the error.
            Arrays.stream(jarUrlsInDirectoryAsArray)
                    .forEach(url -> new JarClassLoading().addJarToClasspath(url));

            // The child searches its parent first. It is closed when the block exits, which
            // happens after the result string has been produced.
            try (URLClassLoader child = new URLClassLoader(jarUrlsInDirectoryAsArray,
                    DependencyUtil.class.getClassLoader())) {

                // A value with no protocol, including an empty string, throws
                // MalformedURLException here; the outer catch wraps it.
                URL mavenRepositoryURI = new URL(jarsConfig.getString("repositories"));
                addCredentialsToIvy(mavenRepositoryURI.getHost(), "JWT_TOKEN", jwtToken, child);

                DependencyList dependencyList = new DependencyList(jarsConfig);
                String result = resolveMavenDependencies(dependencyList, child);
                return result;
            }

        } catch (DependencyResolutionException e) {
            // Rethrown unchanged so that an exception from the inner overload is not wrapped
            // twice.
            throw e;
        } catch (Throwable t) {
            // Any other Throwable, class-loading errors included, becomes a
            // DependencyResolutionException that carries the original message.
            throw new DependencyResolutionException(t.getMessage(), t);
        }
    }

    /**
     * Loads DependencyUtils through classLoader, running its static initializers, and takes the
     * first declared method named resolveMavenDependencies. The method is invoked with a null
     * receiver, so it must be static. getDeclaredMethods order is unspecified, so if there are
     * several overloads, which one is taken is not fixed. A missing class or method surfaces with
     * the download message prefix.
     */
    public static String resolveMavenDependencies(DependencyList dependencyList, ClassLoader classLoader) {
        try {
            Class classToLoad = Class.forName("org.apache.spark.deploy.DependencyUtils", true, classLoader);
            java.lang.reflect.Method method = Arrays.stream(classToLoad.getDeclaredMethods())
                    .filter(m -> m.getName().equals("resolveMavenDependencies")).findFirst().get();

            int parameterCountOfReflectedMethod = method.getParameterCount();
            return retryResolveMavenDependencies(dependencyList, method, parameterCountOfReflectedMethod);
        } catch (DependencyResolutionException e) {
            throw e;
        } catch (Throwable t) {
            throw new DependencyResolutionException("An exception occurred while trying to download maven dependencies: " + t.getMessage(), t);
        }
    }

    /**
     * Invokes the reflected method up to three times and returns the string from the first call
     * that completes. The 5-argument form adds Option.apply(null), which is Scala's None. Example:
     * attempt 1 throws inside Spark and is logged as "Attempt [1 of 3] failed. <cause>"; attempt 2
     * returns, and the break ends the loop with that result.
     */
    private static String retryResolveMavenDependencies(DependencyList dependencyList,
                                                        java.lang.reflect.Method method,
                                                        int parameterCountOfReflectedMethod) {
        // Depending on the Spark version, resolveMavenDependencies takes 4 or 5 parameters
        if (parameterCountOfReflectedMethod != 4 && parameterCountOfReflectedMethod != 5)
            throw new DependencyResolutionException("The method org.apache.spark.deploy.DependencyUtils#resolveMavenDependencies " +
                    "found to with incorrect number of parameters. Likely an incorrect spark version");

        String paths = null;
        int attemptNumber = 0;
        int maxAttempts = 3;
        do {
            try {
                attemptNumber++;
                logger.info(String.format("Attempt [%d of %d]: resolving maven dependencies.", attemptNumber, maxAttempts));
                if (parameterCountOfReflectedMethod == 4) {
                    paths = (String) method.invoke(
                            null, dependencyList.getPackageExclusions(), dependencyList.getPackages(),
                            dependencyList.getRepositories(), dependencyList.getIvyRepoPath());
                    break;
                } else if (parameterCountOfReflectedMethod == 5) {
                    paths = (String) method.invoke(
                            null, dependencyList.getPackageExclusions(), dependencyList.getPackages(),
                            dependencyList.getRepositories(), dependencyList.getIvyRepoPath(),
                            Option.apply((String) null)
                    );
                }
                break;
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever Spark threw, so the target's message is
                // logged. Attempts before the last are only logged, and the next one starts at
                // once, with no delay.
                logger.error(String.format("Attempt [%d of %d] failed. %s", attemptNumber, maxAttempts, e.getTargetException().getMessage()), e);
                if (attemptNumber == maxAttempts)
                    throw new DependencyResolutionException("An exception occurred while trying to download maven dependencies: " + e.getTargetException().getMessage(), e);
            } catch (Exception e) {
                // Reflection failures such as IllegalAccessException, or a ClassCastException on
                // the result, are retried the same way.
                logger.error(String.format("Attempt [%d of %d] failed.", attemptNumber, maxAttempts), e);
                if (attemptNumber == maxAttempts)
                    throw new DependencyResolutionException("An exception occurred while trying to download maven dependencies: " + e.getMessage(), e);
            }
        } while (attemptNumber < maxAttempts);

        return paths;
    }

    /**
     * Looks up Ivy's CredentialsStore class through classLoader and reads its static INSTANCE, so
     * the store that gets filled belongs to the Ivy classes that loader resolves. Ivy's
     * addCredentials takes realm, host, user name and password, in that order; the realm here is a
     * fixed string.
     */
    public static void addCredentialsToIvy(String mavenRepositoryHost,
                                           String userName,
                                           String password,
                                           ClassLoader classLoader) throws NoSuchFieldException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException {
        Class apacheIvyCredentialsStoreClass = Class.forName("org.apache.ivy.util.url.CredentialsStore", true, classLoader);
        Field credentialStoreField = apacheIvyCredentialsStoreClass.getDeclaredField("INSTANCE");
        Object apacheIvyCredentialStoreObject = credentialStoreField.get(null);
        Method addCredentialsMethod = apacheIvyCredentialsStoreClass.getDeclaredMethod("addCredentials", String.class, String.class, String.class, String.class);
        addCredentialsMethod.invoke(apacheIvyCredentialStoreObject, "zs-aws", mavenRepositoryHost, userName, password);
    }

    /**
     * Holds the four strings handed to Spark unchanged. The Config constructor needs every key in
     * the block below, because getString throws ConfigException.Missing when a key is absent.
     */
    public static class DependencyList {

        private final String packageExclusions;
        private final String packages;
        private final String repositories;
        private final String ivyRepoPath;

        /*
        sparkzs.launcher.jars {
            excludes    = ""
            packages    = ""
            repositories = ""
            ivy = ""
        }
        * */

        public DependencyList(Config config) {
            packageExclusions = config.getString("excludes");
            packages = config.getString("packages");
            repositories = config.getString("repositories");
            ivyRepoPath = config.getString("ivy");
        }

        public DependencyList(String packageExclusions, String packages,
                              String repositories, String ivyRepoPath) {
            this.packageExclusions = packageExclusions;
            this.packages = packages;
            this.repositories = repositories;
            this.ivyRepoPath = ivyRepoPath;
        }

        public String getPackageExclusions() {
            return packageExclusions;
        }

        public String getPackages() {
            return packages;
        }

        public String getRepositories() {
            return repositories;
        }

        public String getIvyRepoPath() {
            return ivyRepoPath;
        }
    }

    /**
     * Calls URLClassLoader's protected addURL through reflection, caching the Method per instance
     * after the first lookup.
     */
    public static class JarClassLoading {

        private static final Class<?>[] parameters = new Class[]{URL.class};
        private Method systemAddJar = null;

        /**
         * A relative fileName is resolved against the working directory before being turned into a
         * URL.
         */
        public void addJarToClasspath(String fileName) {
            File f = new File(fileName);
            try {
                addJarToClasspath(f.toURI().toURL());
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }

        public void addJarToClasspath(URL url) {
            try {
                // Any failure, including this cast when the system class loader is not a
                // URLClassLoader, is rethrown as RuntimeException.
                URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
                if (systemAddJar == null) {
                    Class<?> sysclass = URLClassLoader.class;
                    systemAddJar = sysclass.
                            getDeclaredMethod("addURL", parameters);
                    systemAddJar.setAccessible(true);
                }
                systemAddJar.invoke(sysloader, url);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Resolves one package into a separate Ivy directory under the user's home, passing an empty
     * repositories value. Among the loader's own URLs, the Spark jars are searched before the
     * Scala jars.
     */
    public static void main(String[] args) {

        File sparkHomeJars = Paths.get("C:/spark-2.3.0-bin-hadoop2.7", "jars").toFile();
        File scalaHomeJars = Paths.get("C:/Program Files (x86)/scala", "lib").toFile();
        URL[] jarUrlsInDirectoryAsArray = getJarUrlsInDirectoryAsArray(sparkHomeJars);
        URL[] jarUrlsInDirectoryAsArray2 = getJarUrlsInDirectoryAsArray(scalaHomeJars);
        // Copies the first array into a longer one, and System.arraycopy then fills the tail. For
        // example, 200 Spark jars and 5 Scala jars give 205 URLs, with the Scala jars at indices
        // 200 to 204.
        URL[] jarUrlsArray = Arrays.copyOf(jarUrlsInDirectoryAsArray, jarUrlsInDirectoryAsArray.length + jarUrlsInDirectoryAsArray2.length);
        System.arraycopy(jarUrlsInDirectoryAsArray2, 0,
                jarUrlsArray, jarUrlsInDirectoryAsArray.length, jarUrlsInDirectoryAsArray2.length);

        URLClassLoader classLoader = new URLClassLoader(jarUrlsArray,
                DependencyUtil.class.getClassLoader());

        Config c = ConfigFactory.empty()
                .withValue("sparkzs.launcher.jars.excludes", ConfigValueFactory.fromAnyRef("javax.ws.rs:javax.ws.rs-api,oracle:ojdbc6"))
                .withValue("sparkzs.launcher.jars.packages", ConfigValueFactory.fromAnyRef("com.obnero.spark:spark-zs-weblauncher:8.0.0.77"))
                .withValue("sparkzs.launcher.jars.repositories", ConfigValueFactory.fromAnyRef(""))
                .withValue("sparkzs.launcher.jars.ivy", ConfigValueFactory.fromAnyRef(Paths.get(System.getProperty("user.home"), ".ivy2ForLauncher").toString()));

        DependencyList dependencyList = new DependencyList(c.getConfig("sparkzs.launcher.jars"));

        try {
            resolveMavenDependencies(dependencyList, classLoader);
        } catch (DependencyResolutionException e) {
            e.printStackTrace();
        }
    }

}
