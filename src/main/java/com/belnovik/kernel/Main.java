/*
 * Command-line launcher: it builds a class loader from the jars in the deploy directory under the
 * Akka home, loads the Bootable class named by the first argument through it, calls startup, then
 * registers a JVM shutdown hook that calls shutdown. Jars packed inside deploy jars are copied to
 * temporary files and added to the same loader. Without an Akka home or deploy directory, the
 * current context loader is used instead. The hook is registered only after startup returns, so a
 * failed startup leaves no hook.
 */
package com.belnovik.kernel;

import akka.actor.ActorSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

public class Main {

    private static final String BANNER =

            " ________  ________  ________  ___  ________        ___  ________  ________     \n" +
            "|\\   __  \\|\\   __  \\|\\   ___ \\|\\  \\|\\   __  \\      |\\  \\|\\   __  \\|\\   __  \\    \n" +
            "\\ \\  \\|\\  \\ \\  \\|\\  \\ \\  \\_|\\ \\ \\  \\ \\  \\|\\  \\     \\ \\  \\ \\  \\|\\  \\ \\  \\|\\  \\   \n" +
            " \\ \\   _  _\\ \\   __  \\ \\  \\ \\\\ \\ \\  \\ \\  \\\\\\  \\  __ \\ \\  \\ \\   __  \\ \\   _  _\\  \n" +
            "  \\ \\  \\\\  \\\\ \\  \\ \\  \\ \\  \\_\\\\ \\ \\  \\ \\  \\\\\\  \\|\\  \\\\_\\  \\ \\  \\ \\  \\ \\  \\\\  \\ \n" +
            "   \\ \\__\\\\ _\\\\ \\__\\ \\__\\ \\_______\\ \\__\\ \\_______\\ \\________\\ \\__\\ \\__\\ \\__\\\\ _\\ \n" +
            "    \\|__|\\|__|\\|__|\\|__|\\|_______|\\|__|\\|_______|\\|________|\\|__|\\|__|\\|__|\\|__|\n" +
            "                                                                                ";

    public static void main(String[] args) throws Exception {
        // Only args[0] is read; any further arguments are ignored.
        if (args.length == 0) {
            log("[error] No boot classes specified");
            System.exit(1);
        }

        log(BANNER);
        log("Starting Belnovik Kernel...");
        log("Running Akka " + ActorSystem.Version());

        ClassLoader classLoader = createClassLoader();
        // Code run by the booted class that resolves through the thread context loader then sees
        // the deploy jars.
        Thread.currentThread().setContextClassLoader(classLoader);

        String bootClass = args[0];
        // The class needs a public no-arg constructor and must implement Bootable, or the cast
        // throws ClassCastException; JettyNode qualifies through its no-arg constructor.
        Bootable bootable = (Bootable) classLoader.loadClass(bootClass).newInstance();

        log("Starting up " + bootable.getClass().getName());
        bootable.startup();

        addShutdownHook(bootable);

        log("Successfully started Belnovik Kernel");
    }

    private static ClassLoader createClassLoader() throws Exception {
        // GlobalHome is a Scala Option, so isDefined is checked before get.
        if (ActorSystem.GlobalHome().isDefined()) {
            String home = ActorSystem.GlobalHome().get();
            File deploy = new File(home, "deploy");
            if (deploy.exists()) {
                return loadDeployJars(deploy);
            } else {
                log("[warning] No deploy dir found at " + deploy);
                return Thread.currentThread().getContextClassLoader();
            }
        } else {
            log("[warning] Akka home is not defined");
            return Thread.currentThread().getContextClassLoader();
        }
    }

    private static ClassLoader loadDeployJars(File deploy) throws Exception {
        // Takes only top-level files ending in .jar, not subdirectories; listFiles returns null
        // when deploy is not a readable directory, e.g. a plain file named deploy.
        File[] jars = deploy.listFiles(f -> f.getName().endsWith(".jar"));
        if (jars == null) {
            throw new IllegalArgumentException("Invalid deploy directory.");
        }

        List<File> nestedJars = new ArrayList<>();
        for (File jar: jars) {
            // Only the entries that are jars themselves become URLs.
            JarFile jarFile = new JarFile(jar);
            // Collected eagerly, so every nested entry is copied out before the close below.
            nestedJars.addAll(
                    Collections
                            .list(jarFile.entries())
                            .stream()
                            .filter(e -> e.getName().endsWith(".jar"))
                            .map(e -> nestedJarFile(jarFile, e))
                            .collect(Collectors.toList())
            );
            jarFile.close();
        }

        // Top-level jars come before the extracted ones, so among these URLs a class present in
        // both is found in the top-level jar first.
        List<File> allJars = new ArrayList<>(Arrays.asList(jars));
        allJars.addAll(nestedJars);

        List<URL> urls = allJars
                .stream()
                .map(Main::toURL)
                .collect(Collectors.toList());

        // The current context loader is the parent, so under standard parent-first delegation
        // classes it can see are taken from it first.
        return new URLClassLoader(urls.toArray(new URL[0]),
                Thread.currentThread().getContextClassLoader());
    }

    private static void addShutdownHook(Bootable bootable) {
        // Runs at JVM exit, on normal exit as well as on termination signals such as Ctrl-C.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log("");
            log("Shutting down Belnovik Kernel...");
            log("Shutting down " + bootable.getClass().getName());
            bootable.shutdown();
            log("Successfully shut down Belnovik Kernel");
        }));
    }

    private static File nestedJarFile(JarFile jarFile, JarEntry e) {
        // URLClassLoader cannot read a jar inside a jar, so the entry is copied out to a
        // temporary file that is deleted at JVM exit.
        try (InputStream in = jarFile.getInputStream(e)) {
            File copy = File.createTempFile("nested-", ".jar");
            copy.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file, so a plain copy would fail.
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (IOException ex) {
            // Unchecked so the error can leave the stream map lambda in loadDeployJars.
            throw new UncheckedIOException(ex);
        }
    }

    private static URL toURL(File f) {
        try {
            // Going through toURI escapes spaces and other special characters in the path.
            return f.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private static void log(String message) {
        System.out.println(message);
    }
}
