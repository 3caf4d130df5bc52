/*
 * Stand-in for the platform's kd.bos.extension.ExtensionFactory: named
 * implementations of an extension type, listed in the class path resource
 * META-INF/extensions/<type name> as properties `name=implementation class`.
 */
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class ExtensionFactory<T> {

    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    public T getExtension(String name) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = loader.getResources("META-INF/extensions/" + type.getName());
            while (urls.hasMoreElements()) {
                Properties props = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    props.load(in);
                }
                String className = props.getProperty(name);
                if (className != null) {
                    return type.cast(Class.forName(className.trim(), true, loader).getDeclaredConstructor().newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("extension " + type.getName() + ":" + name, e);
        }
        throw new IllegalArgumentException("no extension " + type.getName() + ":" + name);
    }
}
