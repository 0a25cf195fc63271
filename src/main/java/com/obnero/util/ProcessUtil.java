/*
 * Reports the current JVM's identity and starts Java classes in child JVMs.
 * getProcessIdentification combines the runtime name and the canonical host name into formatted
 * JSON, and each lookup returns an error text instead of throwing. Every exec overload goes
 * through execHelper, which builds a command line around the running JVM's java binary and starts
 * it with the parent's standard streams. Only the Class overload also rewrites a non-jar classpath
 * and kills the child when this JVM shuts down.
 */
package com.obnero.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessUtil {

    /**
     * Any Throwable is printed and turned into a message string, so callers always receive a
     * String.
     */
    public static String getProcessIdEquivalent() {
        try {
            return ManagementFactory.getRuntimeMXBean().getName();
        } catch (Throwable t) {
            t.printStackTrace();
            return "Couldn't get the process id " + t.getMessage();
        }
    }

    /**
     * Only UnknownHostException is caught; it is printed and turned into a message string.
     */
    public static String getCanonicalHostName() {
        InetAddress address = null;
        try {
            address = InetAddress.getLocalHost();
            return address.getCanonicalHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "Couldn't get the canonical host name: " + e.getMessage();
        }
    }

    public static String getProcessIdentification() {
        Config hostProcessIdentification = ConfigFactory.empty()
                .withValue("pId", ConfigValueFactory.fromAnyRef(getProcessIdEquivalent()))
                .withValue("cName", ConfigValueFactory.fromAnyRef(getCanonicalHostName()));
        // Renders a JSON object with the keys pId and cName, formatted across lines.
        String hostProcessIdentificationValue = hostProcessIdentification.root().render(ConfigRenderOptions.concise().setFormatted(true));
        return hostProcessIdentificationValue;
    }

    /**
     * A classPath that does not end in ".jar" is treated as a directory, and a fixed jar two
     * levels above it is used instead. The hook forcibly destroys the child when this JVM shuts
     * down normally, and each call registers one more hook.
     */
    public static Process exec(Class klass, List<String> vmOptions, String classPath, List<String> appArgs) throws IOException {
        if (!classPath.endsWith(".jar"))
            classPath = classPath + "/../../spark-zs-remote-agent_external.jar";

        String className = klass.getName();
        Process process = exec(className, vmOptions, classPath, appArgs);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroyForcibly()));
        return process;
    }

    private static Process execHelper(String className,
                                      List<String> vmOptions,
                                      String classPath,
                                      List<String> appArgs,
                                      List<String> envVariablesToRemove) throws IOException {
        // The child runs on the same Java installation as this JVM.
        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome + File.separator + "bin" + File.separator + "java";

        // The order matters: java binary, VM options, -cp and the classpath, the main class, then
        // the application arguments. Anything placed after the class name reaches main rather than
        // the JVM.
        List<String> moreArgs = new ArrayList<>();
        moreArgs.add(javaBin);
        moreArgs.addAll(vmOptions);
        moreArgs.add("-cp");
        moreArgs.add(classPath);
        moreArgs.add(className);
        moreArgs.addAll(appArgs);

        String[] argsArray = new String[moreArgs.size()];
        argsArray = moreArgs.toArray(argsArray);
        ProcessBuilder builder = new ProcessBuilder(argsArray);
        // The child shares this process's stdin, stdout and stderr, so none of its streams needs
        // to be drained.
        builder.inheritIO();
        // The builder's environment starts as a copy of this process's environment, so removals
        // affect only the child; null leaves everything in place.
        if (envVariablesToRemove != null) {
            Map<String, String> env = builder.environment();
            envVariablesToRemove.forEach(key -> {
                env.remove(key);
            });
        }
        Process process = builder.start();
        return process;
    }

    public static Process exec(String className, List<String> vmOptions, String classPath, List<String> appArgs) throws IOException {
        return execHelper(className, vmOptions, classPath, appArgs, null);
    }

    public static Process exec(String className,
                               List<String> vmOptions,
                               String classPath,
                               List<String> appArgs,
                               List<String> envVariablesToRemove) throws IOException {
        return execHelper(className, vmOptions, classPath, appArgs, envVariablesToRemove);
    }
}
