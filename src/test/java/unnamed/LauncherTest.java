/*
 * Builds two code bases at class setup: Greeter compiled into lib, and Main compiled into app
 * against lib. Each folder also gets a same-named resource, and app gets a manifest. The tests
 * drive Boot.main end to end, and they also query PackageFilteredClassLoader instances built by
 * loader(). Main records its joined arguments and its defining loader's class name in the system
 * property demo.ran, which the first test reads back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.tools.ToolProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import za.co.zendevel.vp.client.index.boot.Boot;

public class LauncherTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File app;
    private static File lib;

    private static File write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static void compile(File target, File source) {
        // A javac return of 0 means success; lib is on the class path so Main's reference to
        // Greeter compiles.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", lib.getPath(), "-d", target.getPath(), source.getPath()));
    }

    @BeforeClass
    public static void buildApplication() throws Exception {
        app = folder.newFolder("app");
        lib = folder.newFolder("lib");
        // lib is compiled first because compiling Main needs Greeter.
        compile(lib, write("src/demo/util/Greeter.java", "package demo.util;\n"
                + "public class Greeter { public static String greet(String[] args) { return String.join(\" \", args); } }"));
        compile(app, write("src/demo/app/Main.java", "package demo.app;\n"
                + "public class Main { public static void main(String[] args) { System.setProperty(\"demo.ran\","
                + " demo.util.Greeter.greet(args) + \" by \" + Main.class.getClassLoader().getClass().getName()); } }"));
        // These three attributes are what aListedManifestDefinesThePackage reads back from the
        // package.
        write("app/META-INF/MANIFEST.MF", "Implementation-Title: Demo\nSpecification-Version: 1.2\nSealed: true\n");
        write("app/shared/hello.txt", "app");
        // Same relative path in both folders with different contents, so getResources can return
        // one URL per folder.
        write("lib/shared/hello.txt", "lib");
    }

    private static ClassLoader loader(String appPackages, String libPackages) throws Exception {
        Map packagesByUrl = new HashMap();
        // Each argument is a comma-separated list of slash-form packages, and Set.of rejects a
        // list that names a package twice.
        packagesByUrl.put(app.toURI().toURL(), Set.of(appPackages.split(",")));
        packagesByUrl.put(lib.toURI().toURL(), Set.of(libPackages.split(",")));
        return new PackageFilteredClassLoader(LauncherTest.class.getClassLoader(), packagesByUrl);
    }

    @Test
    public void bootStartsTheApplicationFromTwoCodeBasesWithItsArguments() throws Exception {
        // The descriptor sits at the folder root, so "app/" and "lib/" resolve to the two code
        // bases; listing META-INF under app exposes its manifest.
        File descriptor = write("demo.properties", "Main-Class=demo.app.Main\ndemo.app=app/\nMETA-INF=app/\ndemo.util=lib/\n");
        Boot.main(new String[] {descriptor.getPath(), "hello", "world"});
        assertEquals("hello world by unnamed.PackageFilteredClassLoader", System.getProperty("demo.ran"));
    }

    @Test
    public void aClassIsNotServedByACodeBaseThatDoesNotListItsPackage() throws Exception {
        // Each package points at the folder lacking its classes, so loading Main must fail with
        // ClassNotFoundException as the cause.
        File descriptor = write("swapped.properties", "Main-Class=demo.app.Main\ndemo.app=lib/\ndemo.util=app/\n");
        try {
            Boot.main(new String[] {descriptor.getPath()});
            fail();
        } catch (IllegalStateException ex) {
            assertTrue(ex.getCause() instanceof ClassNotFoundException);
        }
        // Neither folder lists "shared", so the resource is not found even though both hold it.
        assertNull(loader("demo/app", "demo/util").getResource("shared/hello.txt"));
    }

    @Test
    public void aListedManifestDefinesThePackage() throws Exception {
        // Listing META-INF lets the app manifest's attributes and sealing apply to demo.app.
        Package listed = loader("demo/app,META-INF", "demo/util").loadClass("demo.app.Main").getPackage();
        assertEquals("Demo", listed.getImplementationTitle());
        assertEquals("1.2", listed.getSpecificationVersion());
        assertTrue(listed.isSealed(app.toURI().toURL()));
        // Without META-INF listed, the package carries no implementation title.
        assertNull(loader("demo/app", "demo/util").loadClass("demo.app.Main").getPackage().getImplementationTitle());
    }

    @Test
    public void getResourcesGathersFromEveryCodeBaseThatServesIt() throws Exception {
        // Both folders list "shared", so two distinct URLs are expected.
        Set found = new HashSet(Collections.list(loader("shared", "shared").getResources("shared/hello.txt")));
        assertEquals(Set.of(new URL(app.toURI().toURL(), "shared/hello.txt"), new URL(lib.toURI().toURL(), "shared/hello.txt")), found);
    }
}
