/*
 * Reads a properties descriptor from a URL or file path, takes its Main-Class entry and treats
 * every other entry as a package name mapped to a code-base location. It groups those packages by
 * the location's resolved URL and builds a PackageFilteredClassLoader from the groups. It installs
 * that loader as the thread's context loader, loads the main class through it, and reflectively
 * calls its static main with the remaining arguments.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Launcher {

    private Launcher() {
    }

    public static void launch(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: Boot <descriptor file or URL> [application arguments...]");
            // Exits with status 2 before any descriptor is read.
            System.exit(2);
        }

        try {
            URL descriptorUrl;
            try {
                descriptorUrl = new URL(args[0]);
            } catch (MalformedURLException ex) {
                // A plain path such as "demo.properties" has no protocol, so the URL constructor
                // rejects it and the path is turned into a file URL instead.
                descriptorUrl = new File(args[0]).toURI().toURL();
            }

            Properties descriptor = new Properties();
            InputStream descriptorStream = descriptorUrl.openStream();
            try {
                descriptor.load(descriptorStream);
            } finally {
                descriptorStream.close();
            }

            // remove, not get, so Main-Class is not picked up below as a package entry.
            String mainClassName = (String) descriptor.remove("Main-Class");
            if (mainClassName == null) {
                throw new IllegalArgumentException("No Main-Class in " + descriptorUrl);
            }

            Map packagesByUrl = new HashMap();
            for (Iterator iterator = descriptor.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Relative values resolve against the descriptor's own location: "app/" beside
                // /tmp/x/demo.properties becomes /tmp/x/app/.
                URL baseUrl = new URL(descriptorUrl, (String) entry.getValue());
                Set packages = (Set) packagesByUrl.get(baseUrl);
                if (packages == null) {
                    packages = new HashSet();
                    packagesByUrl.put(baseUrl, packages);
                }
                // Keys switch to slash form, "demo.util" to "demo/util"; keys whose values resolve
                // to the same URL share one set.
                packages.add(((String) entry.getKey()).replace('.', '/'));
            }

            ClassLoader classLoader = new PackageFilteredClassLoader(Launcher.class.getClassLoader(), packagesByUrl);
            Thread.currentThread().setContextClassLoader(classLoader);

            // With args ["d.properties", "a", "b"], main receives ["a", "b"].
            String[] mainArgs = new String[args.length - 1];
            System.arraycopy(args, 1, mainArgs, 0, mainArgs.length);
            classLoader.loadClass(mainClassName)
                    .getMethod("main", new Class[] {String[].class})
                    .invoke(null, new Object[] {mainArgs});
        } catch (Exception ex) {
            // Any exception thrown by main itself arrives here wrapped in
            // InvocationTargetException.
            throw new IllegalStateException("Could not launch " + args[0], ex);
        }
    }
}
