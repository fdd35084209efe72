/*
 * Class loader that searches its own URLs before a fallback loader. Passing null as parent limits
 * the first lookup to the bootstrap classes and the URLs, so classes bundled there win over copies
 * the given loader, by default the system loader, could supply; only on a miss is the fallback
 * asked. getResources merges both sources with the own URLs first, and getResource prefers them
 * too.
 */
package de.ralvoria.bedwars;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import lombok.SneakyThrows;

class PluginClassLoader extends URLClassLoader {

    private final FallbackClassLoader fallbackLoader;

    public PluginClassLoader(final URL[] urls, final ClassLoader loader) {
        super(urls, null);
        this.fallbackLoader = new FallbackClassLoader(loader);
    }

    public PluginClassLoader(final URL[] urls) {
        this(urls, ClassLoader.getSystemClassLoader());
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException ex) {
            return this.fallbackLoader.loadClass(name, resolve);
        }
    }

    @SneakyThrows
    @Override
    public Enumeration<URL> getResources(String name) {
        final List<URL> resources = Collections.list(super.getResources(name));

        resources.addAll(Collections.list(this.fallbackLoader.getResources(name)));

        return Collections.enumeration(resources);
    }

    @Override
    public URL getResource(final String name) {
        final URL res = super.getResource(name);

        if (res != null)
            return res;

        return this.fallbackLoader.getResource(name);
    }

    static class FallbackClassLoader extends ClassLoader {

        public FallbackClassLoader(final ClassLoader loader) {
            super(loader);
        }

        @SneakyThrows
        @Override
        public Class<?> loadClass(final String name, final boolean resolve) {
            // SneakyThrows lets ClassNotFoundException escape unchecked, which lets the outer
            // loadClass declare no checked exception while still failing on a total miss.
            return super.loadClass(name, resolve);
        }
    }
}
