/*
 * Tests the command-line boot entry point. Some runs go through a separate JVM so that the console
 * output and exit code can be checked, and others call Main.main in the same JVM. For the
 * in-process runs, boot compiles a small Bootable at runtime and packs it into a jar, sometimes
 * nested inside another jar, in the deploy dir. It then reads back a system property that the
 * class set at startup. The java helper builds child commands on the current class path with
 * AKKA_HOME removed.
 */
package com.belnovik.kernel;

import static com.belnovik.kernel.JettyNodeTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A boot class on the class path, for the command-line runs. */
    public static class Probe implements Bootable {
        public void startup() { System.out.println("probe started"); }
        public void shutdown() { System.out.println("probe stopped"); }
    }

    @Test
    public void bootsFromTheCommandLineAndShutsDownAtExit() throws Exception {
        Process noArgument = java("com.belnovik.kernel.Main");
        // With no boot class named, the process is expected to print an error and exit with status
        // 1.
        assertEquals(1, noArgument.waitFor());
        assertTrue(read(noArgument.getInputStream()).contains("[error] No boot classes specified"));

        String noHome = read(java("com.belnovik.kernel.Main", Probe.class.getName()).getInputStream());
        // With no home set, the expected order is the home warning, then the probe's startup, then
        // the shutdown run by the exit hook with the probe's stop message.
        assertTrue(noHome, noHome.matches("(?s).*\nStarting Belnovik Kernel\\.\\.\\.\nRunning Akka 2\\.5\\.32\n"
                + "\\[warning\\] Akka home is not defined\n.*probe started\nSuccessfully started Belnovik Kernel\n"
                + "\nShutting down Belnovik Kernel\\.\\.\\.\n.*probe stopped\nSuccessfully shut down Belnovik Kernel\n"));

        // A home with no deploy folder yields a warning naming the expected path, and booting then
        // continues from the class path.
        String noDeploy = read(java("-Dakka.home=" + tmp.getRoot(), "com.belnovik.kernel.Main", Probe.class.getName()).getInputStream());
        assertTrue(noDeploy, noDeploy.contains("[warning] No deploy dir found at " + new File(tmp.getRoot(), "deploy")
                + "\nStarting up " + Probe.class.getName() + "\nprobe started\n"));
    }

    @Test
    public void bootsAClassThatIsOnlyInADeployJar() throws Exception {
        assertEquals("DeployedBoot true", boot("DeployedBoot", false));
    }

    @Test
    public void bootsAClassThatIsOnlyInAJarNestedInADeployJar() throws Exception {
        assertEquals("NestedBoot true", boot("NestedBoot", true));
    }

    /**
     * Compiles a Bootable that records its name and whether the context class loader is its own,
     * jars it into the deploy dir of akka.home (set by Surefire), and boots it through Main.
     */
    private String boot(String name, boolean nested) throws Exception {
        File source = tmp.newFile(name + ".java");
        // The generated startup stores its class name and whether the context class loader equals
        // its own loader; "true" shows that Main switched the context loader to the deploy loader.
        Files.write(source.toPath(), ("public class " + name + " implements com.belnovik.kernel.Bootable {"
                + " public void startup() { System.setProperty(\"booted\", getClass().getName() + \" \""
                + " + (Thread.currentThread().getContextClassLoader() == getClass().getClassLoader())); }"
                + " public void shutdown() {} }").getBytes("UTF-8"));
        String classes = new File(Bootable.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // With no -d option the class file lands beside the source in the temp root; a return of 0
        // means compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, source.getPath()));

        byte[] jar = jar(name + ".class", Files.readAllBytes(new File(tmp.getRoot(), name + ".class").toPath()));
        if (nested) {
            // Wraps the first jar as lib/inner.jar inside an outer jar, so the class is reachable
            // only through the nested jar.
            jar = jar("lib/inner.jar", jar);
        }
        File deploy = new File(System.getProperty("akka.home"), "deploy");
        deploy.mkdirs();
        Files.write(new File(deploy, name + ".jar").toPath(), jar);

        ClassLoader before = Thread.currentThread().getContextClassLoader();
        try {
            Main.main(new String[]{name});
        } finally {
            // Main may replace the context class loader, so it is restored to keep later tests in
            // this JVM unaffected.
            Thread.currentThread().setContextClassLoader(before);
        }
        // Returns the recorded value and removes it in the same call, so each boot starts without
        // a leftover value.
        return System.clearProperty("booted");
    }

    private static byte[] jar(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            out.putNextEntry(new JarEntry(entry));
            // Closing the JarOutputStream finishes the archive before the bytes are taken.
            out.write(content);
        }
        return bytes.toByteArray();
    }

    private static Process java(String... args) throws IOException {
        String[] command = new String[args.length + 3];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 3, args.length);
        // Merging stderr into stdout lets a single read capture both the warnings and the error
        // lines.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Removing the variable means the child has a home only when -Dakka.home is passed
        // explicitly.
        builder.environment().remove("AKKA_HOME");
        return builder.start();
    }
}
