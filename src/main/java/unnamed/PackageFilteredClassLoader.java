/*
 * Restricts the URL class loader so each base URL serves only resources whose directory matches a
 * package path registered for that URL. The map's keys become the searched URLs, and each key's
 * value is the set of allowed package paths.
 */
package unnamed;

import java.net.URL;
import java.util.Map;
import java.util.Set;

public class PackageFilteredClassLoader
        extends UrlClassLoader {

    private final Map packagesByUrl;

    public PackageFilteredClassLoader(ClassLoader parent, Map packagesByUrl) {
        super(parent, packagesByUrl.keySet());
        this.packagesByUrl = packagesByUrl;
    }

    protected URL resolveResourceUrl(URL baseUrl, String resource) {
        if (resource.startsWith("/")) {
            resource = resource.substring(1);
        }

        // The package key is the slash-separated directory, so "a/b/C.class" gives "a/b" and
        // "Top.class" gives "", and the sets must hold that form.
        int fnLastSep = resource.lastIndexOf("/");
        String filePackage;
        if (fnLastSep < 0) {
            filePackage = "";
        } else {
            filePackage = resource.substring(0, fnLastSep);
        }

        if (!((Set) packagesByUrl.get(baseUrl)).contains(filePackage)) {
            return null;
        }

        return super.resolveResourceUrl(baseUrl, resource);
    }
}
