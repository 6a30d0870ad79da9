// Stand-in for the platform (kd.bos): the host's text resources on the class path (the registry,
// the entity metadata, the database schema), each file that the class path holds under a name.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class Resources {

    private Resources() {
    }

    /** The text of every resource of this name on the class path, by its URL, in class-path order. */
    static Map<String, String> texts(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Resources.class.getClassLoader();
        }
        Map<String, String> texts = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(loader.getResources(name))) {
                if (!texts.containsKey(url.toString())) {
                    try (InputStream in = url.openStream()) {
                        texts.put(url.toString(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return texts;
    }
}
