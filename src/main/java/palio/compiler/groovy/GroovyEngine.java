/*
 * Writes Groovy source held in P_OBJECTS rows whose TYPE_ID falls in the GROOVY family range out
 * to .groovy files under a per-instance temp directory. It then compiles and loads those files
 * through a private GroovyClassLoader subclass. That subclass checks PalioSecurity before loading
 * by name, and it logs and traces every class it compiles. The constructor writes all files first
 * and then installs a resource loader that maps class names onto those files. The clearCache
 * methods rewrite changed sources and empty the loader cache. The registered dependency IDs are
 * shared with the loader, which empties them whenever its cache is cleared.
 */
package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyResourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.groovy.control.CompilationFailedException;

import palio.Instance;
import palio.InstanceEvent;
import palio.Logger;
import palio.PalioException;
import palio.PalioSecurity;
import palio.admin.PermanentGenerationMonitor;
import palio.connectors.SQLConnectable;
import palio.pelements.PObject;
import palio.util.FileStorage;

public class GroovyEngine {

	public static final String GROOVY_SUFFIX = ".groovy";
	
	private final Instance instance;
	private final File root;
	/**
	 * Maps each object ID to the dotted CODE last written for it. clearCache uses it to delete the
	 * old file even when the CODE has since changed.
	 */
	private final HashMap<Long, String> idToCode = new HashMap<Long, String>();
	/**
	 * Holds the IDs registered through addGroovyDependency. They are added to the set clearCache
	 * returns, and this set is emptied every time the loader cache is cleared.
	 */
	private final HashSet<Long> groovyDependency = new HashSet<Long>();
	private final MyGroovyClassLoader groovyClassLoader;
	
	public synchronized void addGroovyDependency(Long ID)
	{
		if(ID != null)
		{
			groovyDependency.add(ID);
		}
	}
	
	/**
	 * Only the name-based loadClass overloads shown here enforce
	 * PalioSecurity.canReferenceToClass. A name that is refused surfaces as an ordinary
	 * ClassNotFoundException.
	 */
	private class MyGroovyClassLoader extends GroovyClassLoader
	{
		@Override
		public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			if(PalioSecurity.canReferenceToClass(name, instance.getInstanceType()))
			{
				return super.loadClass(name, resolve);
			}
			else
			{
				throw new ClassNotFoundException(name);
			}
		}
		@Override
		public Class<?> parseClass(InputStream in, String fileName) throws CompilationFailedException
		{
			// Ensures the compiled unit's file name ends in ".groovy". For example, "a/B" becomes
			// "a/B.groovy", and a name that already ends in it is kept as is.
			if(!fileName.endsWith(GROOVY_SUFFIX))
			{
				fileName += GROOVY_SUFFIX;
			}
			return super.parseClass(in, fileName);
		}
		@Override
		public Class<?> parseClass(GroovyCodeSource codeSource, boolean shouldCacheSource) throws CompilationFailedException
		{
			Logger.getLogger(instance, "compiler").debug("Compiling groovy script/class " + codeSource.getName());
			Class justCompiledClass = super.parseClass(codeSource, shouldCacheSource);
			// Every class compiled through this loader is reported to PermanentGenerationMonitor
			// before it is returned.
			PermanentGenerationMonitor.traceClass(justCompiledClass);
			return justCompiledClass;
		}

		@Override
		public Class<?> loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript) throws ClassNotFoundException, CompilationFailedException 
		{
			if(PalioSecurity.canReferenceToClass(name, instance.getInstanceType()))
			{
				return super.loadClass(name, lookupScriptFiles, preferClassOverScript);
			}
			else
			{
				throw new ClassNotFoundException(name);
			}
		}

		@Override
		public void clearCache()
		{			
			// Locks the dependency set itself while emptying it, then drops the loader's cached
			// classes.
			synchronized (groovyDependency)
			{
				groovyDependency.clear();
			}
			
			super.clearCache();
		}

		@Override
		public Class<?> loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript, boolean resolve) throws ClassNotFoundException
		{
			return super.loadClass(name, lookupScriptFiles, preferClassOverScript, resolve);
		}
		
	}
	
	public GroovyEngine(Instance instance) throws PalioException
	{
		this.instance = instance;
		// For example, an instance named "x" gets <java.io.tmpdir>/groovy/x as its root.
		this.root = new File(System.getProperty("java.io.tmpdir"), "groovy/" + instance.getName());
		
		groovyClassLoader = new MyGroovyClassLoader();
		groovyClassLoader.addClasspath(root.getPath());
		// Turns off Groovy's recompilation of modified sources, so rewritten files take effect
		// through the clearCache paths.
		groovyClassLoader.setShouldRecompile(false);
		writeAllFiles();

		groovyClassLoader.setResourceLoader(new GroovyResourceLoader()
		{
			public URL loadGroovySource(String name) throws MalformedURLException
			{
				// Strips the suffix so that dotted and suffixed names resolve alike. Both "a.b.C"
				// and "a.b.C.groovy" map to root/a/b/C.groovy, and the method returns null when
				// that file is absent.
				if(name.endsWith(GROOVY_SUFFIX))
				{
					name = name.substring(0, name.length() - GROOVY_SUFFIX.length());
				}
				final String filename = name.replace('.', '/') + GROOVY_SUFFIX;
				final String path = GroovyEngine.this.root + "/" + filename;
				File file = new File(path);
				
				if(file.exists())
				{
					return file.toURI().toURL();
				}
				else
				{
					return null;
				}
			}
			
		});
	}
	
	private void writeAllFiles() throws PalioException
	{
		instance.getPalioConnector().fastRead(new SQLConnectable.QueryReader()
		{
			// Each row carries ID, CODE and TAG in that order. TAG is the source text written to
			// the file named after CODE.
			public void read(Object[] row) throws PalioException
			{
				final String code = (String) row[1];
				final Long id = (Long) row[0];
				final String tag = (String) row[2];
				final File file = getFile(code);
				writeToFile(file, tag, id, code);
			}
		}, "select ID, CODE, TAG from P_OBJECTS where TYPE_ID between " + PObject.TypeFamily.GROOVY.getIdLowerLimit() + " and " + PObject.TypeFamily.GROOVY.getIdUpperLimit());
	}
	
	private File getFile(String code)
	{
		// For example, the CODE "a.b.C" gives root/a/b/C.groovy, using the platform separator.
		return new File(root, code.replace('.', File.separatorChar) + GROOVY_SUFFIX);
	}

	private void writeToFile(File file, String tag, Long id, String code) throws PalioException
	{
		try
		{
			// Any existing file is removed before the new text is written. The file is also
			// scheduled for deletion at JVM exit.
			if(file.exists())
			{
				file.delete();
			}
			FileStorage.writeToFile(file, tag);
			file.deleteOnExit();
		}
		catch (IOException e)
		{
			throw new PalioException("Cannot write groovy class to file " + file.getPath(), e);
		}
		
		// The ID is recorded only after a successful write, because a failed write throws before
		// this point.
		idToCode.put(id, code);
	}

	public Set<Long> clearCache(Collection<Long> objectsToCheck) throws PalioException 
	{
		// The result starts with every ID that was checked, whether or not it is a Groovy object.
		final Set<Long> objectsToClear = new HashSet<Long>(objectsToCheck);
		boolean anyGroovyChanged = false;
		synchronized (GroovyEngine.this)
		{
			for(Long objectID : objectsToCheck)
			{
				final String code = idToCode.remove(objectID);
				if(code != null)
				{
					final File file = getFile(code);
					if(file.exists())
					{
						file.delete();
					}
				}
				// A null row means the ID is no longer a Groovy object. Its old file stays deleted
				// and nothing is marked as changed.
				final Object[] row = instance.getPalioConnector().readLine("select CODE, TAG from P_OBJECTS where TYPE_ID between " + PObject.TypeFamily.GROOVY.getIdLowerLimit() + " and " + PObject.TypeFamily.GROOVY.getIdUpperLimit() + " and ID = " + objectID);
				if(row != null)
				{
					File file = getFile((String) row[0]);
					anyGroovyChanged = true;
					writeToFile(file, (String) row[1], objectID, (String) row[0]);
				}
			}
			if(anyGroovyChanged)
			{
				// The dependency IDs must be copied before groovyClassLoader.clearCache, because
				// that call empties the set.
				synchronized (groovyDependency)
				{
					objectsToClear.addAll(groovyDependency);
				}
				groovyClassLoader.clearCache();
			}
		}
		// Listeners are notified only after the engine lock has been released.
		if(anyGroovyChanged)
		{
			instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.REFRESH));
		}
		return objectsToClear;
	}

	/**
	 * Rewrites every Groovy file from the database, drops all cached classes and notifies
	 * listeners, even if nothing changed.
	 */
	public synchronized void clearCache() throws PalioException
	{
		writeAllFiles();
		groovyClassLoader.clearCache();
		instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.REFRESH));
	}

	public synchronized Class<?> compileToPalioClass(Long ID, String code, String body) throws ClassNotFoundException
	{
		// Loads by dotted CODE through the security-checked loadClass. The source is taken from
		// the files on disk.
		return groovyClassLoader.loadClass(code, false);
	}

	public synchronized CompilationFailedException getCompilationError(String code, String body)
	{		
		try
		{
			// Compiles the body under a file name such as a/b/C.groovy. It returns null on
			// success, or the CompilationFailedException otherwise.
			groovyClassLoader.parseClass(body, code.replace('.', File.separatorChar) + GROOVY_SUFFIX);
			return null;
		}
		catch(CompilationFailedException e)
		{
			return e;
		}
	}

	public synchronized Class<?> getCompiledClass(String name) throws ClassNotFoundException
	{
		return groovyClassLoader.loadClass(name, false);
	}

	public synchronized Class<?> loadClass(String name) throws ClassNotFoundException
	{
		return groovyClassLoader.loadClass(name, false);
	}

	public ClassLoader getGroovyClassLoader() {
		return groovyClassLoader;
	}

}
