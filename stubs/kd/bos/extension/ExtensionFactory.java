// Platform stand-in: the platform's extension registry. Extensions of a type are registered as
// name=class lines in the classpath resources META-INF/extensions/<type's class name>.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Class<T> type;

    private final Properties registrations = new Properties();

    private final Map<String, T> singletons = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader()
                .getResources("META-INF/extensions/" + type.getName());
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    registrations.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read extensions of " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>)factories.computeIfAbsent(type, ExtensionFactory::new);
    }

    public T getExtension(String name) {
        return getExtension(name, true);
    }

    /**
     * A singleton is created once and shared; otherwise each call creates a new instance.
     */
    public T getExtension(String name, boolean singleton) {
        return singleton ? singletons.computeIfAbsent(name, this::create) : create(name);
    }

    private T create(String name) {
        String className = registrations.getProperty(name);
        if (className == null) {
            throw new IllegalArgumentException("no extension " + name + " of " + type.getName());
        }
        try {
            return type.cast(Class.forName(className.trim(), true, type.getClassLoader())
                .getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create extension " + name, e);
        }
    }
}
