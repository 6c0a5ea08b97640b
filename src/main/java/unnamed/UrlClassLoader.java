/*
 * Loads classes and resources from an ordered list of base URLs by probing each URL for the
 * requested path. findClass turns a class name into a path and reads the bytes found by
 * findResource. On the package's first class it defines the package from a META-INF/MANIFEST.MF
 * found the same way, then defines the class. findResource moves the URL that answered to the
 * front of the shared list, so later lookups try it first. Both lookup methods lock that list
 * while iterating, and subclasses narrow what each URL may serve by overriding resolveResourceUrl.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class UrlClassLoader
        extends ClassLoader {

    /**
     * Search order of the base URLs; findResource reorders it, and both lookup methods synchronize
     * on it.
     */
    private final List urls = new LinkedList();

    public UrlClassLoader(ClassLoader parent, Collection urls) {
        super(parent);
        this.urls.addAll(urls);
    }

    /**
     * Returns null when the main section lacks the attribute, so absent fields reach definePackage
     * as null.
     */
    private static String getManifestAttribute(Manifest manifest, String attributeName) {
        Attributes mainAttributes = manifest.getMainAttributes();
        if (mainAttributes == null) {
            return null;
        }

        return mainAttributes.getValue(attributeName);
    }

    protected Class findClass(String className)
            throws ClassNotFoundException {

        // Replaces every dot, so "a.b.C" becomes "a/b/C.class".
        String classPath = className.replace(".", "/").concat(".class");
        URL classUrl = findResource(classPath);
        if (classUrl == null) {
            throw new ClassNotFoundException();
        }

        byte[] classBytes;
        try {
            InputStream classStream = classUrl.openStream();
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream(10000);

                int read = 0;
                byte[] buff = new byte[10240];
                // read returns -1 only at end of stream; a zero-length read writes nothing and the
                // loop continues.
                while ((read = classStream.read(buff)) >= 0) {
                    if (read > 0) {
                        byteStream.write(buff, 0, read);
                    }
                }

                classBytes = byteStream.toByteArray();
            } finally {
                classStream.close();
            }
        } catch (IOException ex) {
            throw new ClassNotFoundException("Error reading class bytes", ex);
        }

        String packageName;
        int packageNameIdx = className.lastIndexOf(".");
        if (packageNameIdx < 0) {
            packageName = "";
        } else {
            packageName = className.substring(0, packageNameIdx);
        }

        // Classes in the default package get no package definition. The getPackage check keeps
        // definePackage from running twice for one package, which would throw
        // IllegalArgumentException.
        if (!packageName.isEmpty() && (getPackage(packageName) == null)) {
            // findResource has just moved the URL that served the class to the front, so that
            // URL's manifest is tried first; if it has none, another URL's manifest is used.
            URL manifestUrl = findResource("META-INF/MANIFEST.MF");
            if (manifestUrl != null) {

                Manifest manifest;
                try {
                    InputStream manifestStream = manifestUrl.openStream();
                    try {
                        manifest = new Manifest();
                        manifest.read(manifestStream);
                    } finally {
                        manifestStream.close();
                    }
                } catch (IOException ex) {
                    throw new ClassNotFoundException("Error opening manifest stream", ex);
                }

                URL sealBaseUrl = null;
                // Sealing applies only when the main section's Sealed value is exactly "true";
                // per-entry sections are not read.
                if ("true".equals(getManifestAttribute(manifest, "Sealed"))) {
                    String sealBaseUrlStr = classUrl.toString();
                    // Strips the class path off the class URL to get its base, e.g.
                    // "file:/lib/a/b/C.class" minus "a/b/C.class" leaves "file:/lib/".
                    if (sealBaseUrlStr.endsWith(classPath)) {
                        sealBaseUrlStr = sealBaseUrlStr.substring(0, sealBaseUrlStr.length() - classPath.length());
                    }

                    try {
                        sealBaseUrl = new URL(classUrl, sealBaseUrlStr);
                    } catch (MalformedURLException ex) {
                        throw new ClassNotFoundException("Error building sealed URL", ex);
                    }
                }

                definePackage(
                        packageName,
                        getManifestAttribute(manifest, "Specification-Title"), getManifestAttribute(manifest, "Specification-Version"), getManifestAttribute(manifest, "Specification-Vendor"),
                        getManifestAttribute(manifest, "Implementation-Title"), getManifestAttribute(manifest, "Implementation-Version"), getManifestAttribute(manifest, "Implementation-Vendor"),
                        sealBaseUrl);
            }
        }

        // A null protection domain makes the class use the default domain.
        return defineClass(className, classBytes, 0, classBytes.length, null);
    }

    /**
     * Joins base and resource with exactly one slash, e.g. base "file:/lib" and "/a/b.txt" give
     * "file:/lib/a/b.txt". It returns null when that URL is malformed or cannot be opened.
     */
    protected URL resolveResourceUrl(URL baseUrl, String resource) {
        String baseUrlStr = baseUrl.toString();
        if (!baseUrlStr.endsWith("/")) {
            baseUrlStr = baseUrlStr.concat("/");
        }
        if (resource.startsWith("/")) {
            resource = resource.substring(1);
        }

        URL url;
        try {
            url = new URL(baseUrl, baseUrlStr + resource);

            try {
                // Opening and closing a stream is the existence check; any IOException, such as a
                // missing file or entry, counts as not found.
                InputStream stream = url.openConnection().getInputStream();
                stream.close();
            } catch (IOException ex) {
                url = null;
            }
        } catch (MalformedURLException ex) {
            url = null;
        }

        return url;
    }

    protected URL findResource(String resource) {
        synchronized (urls) {
            for (Iterator iterator = urls.iterator(); iterator.hasNext();) {
                URL baseUrl = (URL) iterator.next();
                URL url = resolveResourceUrl(baseUrl, resource);
                if (url != null) {
                    // Moving the hit to the front makes the next lookup try it first. The method
                    // returns right after changing the list, so the iterator is never used after
                    // the change.
                    urls.remove(baseUrl);
                    urls.add(0, baseUrl);
                    return url;
                }
            }
        }

        return null;
    }

    protected Enumeration findResources(String resource) {
        synchronized (urls) {
            List collected = new LinkedList();

            // Unlike findResource, this collects a hit from every URL in list order and leaves the
            // order unchanged. An empty enumeration means no URL has the resource.
            for (Iterator iterator = urls.iterator(); iterator.hasNext();) {
                URL baseUrl = (URL) iterator.next();
                URL url = resolveResourceUrl(baseUrl, resource);
                if (url != null) {
                    collected.add(url);
                }
            }

            return Collections.enumeration(collected);
        }
    }
}
