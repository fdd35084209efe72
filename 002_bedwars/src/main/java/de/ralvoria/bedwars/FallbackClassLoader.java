/*
 * Loads classes and resources from the given URLs first, with no parent, and falls back to another
 * class loader only when that fails; the system loader is the default fallback. getResources
 * merges both sources, with the loader's own URLs first.
 */
package de.ralvoria.bedwars;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

class FallbackClassLoader extends URLClassLoader {
	
	private final DelegateClassLoader fallbackLoader;
	
	public FallbackClassLoader(URL[] urls, ClassLoader fallbackParent){
		// A null parent sends parent delegation only to the bootstrap loader, so the URLs take
		// precedence over classes on the fallback loader.
		super(urls, null);
		
		this.fallbackLoader = new DelegateClassLoader(fallbackParent);
	}
	
	public FallbackClassLoader(URL[] urls){
		this(urls, ClassLoader.getSystemClassLoader());
	}
	
	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		try {
			return super.loadClass(name, resolve);
		}catch(ClassNotFoundException e){}
		
		return fallbackLoader.loadClass(name, resolve);
	}
	
	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		final List<URL> resources = Collections.list(super.getResources(name));
		resources.addAll(Collections.list(fallbackLoader.getResources(name)));
		return Collections.enumeration(resources);
	}
	
	@Override
	public URL getResource(String name){
		URL r;
		
		if((r = super.getResource(name)) != null) return r;
		return fallbackLoader.getResource(name);
	}
	
	/**
	 * Exists to make the wrapped parent reachable through a public loadClass(name, resolve).
	 */
	static class DelegateClassLoader extends ClassLoader {
		
		public DelegateClassLoader(ClassLoader parent){
			super(parent);
		}
		
		@Override
		public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			return super.loadClass(name, resolve);
		}
		
	}

}
