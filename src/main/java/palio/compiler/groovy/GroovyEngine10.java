/*
 * Writes Groovy source from P_OBJECTS rows with TYPE_ID 101 or 102 to .groovy files under a
 * per-instance temp directory. The engine is itself the GroovyClassLoader that compiles and loads
 * those files. The constructor writes every file before installing the resource loader that maps
 * class names to them. clearCache(Collection) rewrites the rows given, clears the class cache when
 * any Groovy row changed, and returns the IDs to invalidate, including registered dependencies.
 * handleRowFetch writes a single row taken from the Palio "row" parameter.
 */
package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyResourceLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.groovy.control.CompilationFailedException;

import palio.Instance;
import palio.InstanceEvent;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.Palio;
import palio.util.FileStorage;

public class GroovyEngine10 extends GroovyClassLoader {

	private final Instance instance;
	private final File root;
	/**
	 * Object ID to the dotted CODE last written, so a later clearCache can delete that file.
	 */
	private final HashMap<Long, String> idToCode = new HashMap<Long, String>();
	/**
	 * These dependency IDs are returned by clearCache(Collection) when Groovy changes, and they
	 * are emptied by clearCache().
	 */
	private final HashSet<Long> groovyDependency = new HashSet<Long>();
	
	public synchronized void addGroovyDependency(Long ID)
	{
		if(ID != null)
		{
			groovyDependency.add(ID);
		}
	}
	
	public GroovyEngine10(Instance instance) throws PalioException
	{
		this.instance = instance;
		this.root = new File(System.getProperty("java.io.tmpdir"), "groovy/" + instance.getName());
		
		addClasspath(root.getPath());
		// Disables recompilation of modified sources, so rewritten files reach callers only
		// through the clearCache paths.
		setShouldRecompile(false);
		instance.getPalioConnector().fastRead(new SQLConnectable.QueryReader()
		{
			public void read(Object[] row) throws PalioException
			{
				final String code = (String) row[1];
				final Long id = (Long) row[0];
				final String tag = (String) row[2];
				final File file = getFile(code);
				writeToFile(file, tag, id, code);
			}
		}, "select ID, CODE, TAG from P_OBJECTS where TYPE_ID IN (101, 102)");

		setResourceLoader(new GroovyResourceLoader()
		{
			public URL loadGroovySource(String name) throws MalformedURLException
			{
				// For example, "a.b.C" resolves to root/a/b/C.groovy. The method returns null when
				// no such file exists.
				final String filename = name.replace('.', '/') + ".groovy";
				final String path = root + "/" + filename;
				File file = new File(path);
				
				if(file.exists())
				{
					return file.toURL();
				}
				else
				{
					return null;
				}
			}
			
		});
	}
	
	private File getFile(String code)
	{
		return new File(root, code.replace('.', File.separatorChar) + ".groovy");
	}
	
	public void handleRowFetch() throws PalioException
	{
		// Expects the same column layout as the constructor's query, namely ID, CODE and TAG.
		final Object[] row = (Object[]) Palio.getParam("row");
		final String code = (String) row[1];
		final Long id = (Long) row[0];
		final String tag = (String) row[2];
		final File file = getFile(code);
		writeToFile(file, tag, id, code);
	}
	
	private void writeToFile(File file, String tag, Long id, String code) throws PalioException
	{
		try
		{
			// Replaces any earlier file and marks the new one for deletion at JVM exit. The ID
			// mapping is updated only if the write succeeds.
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
		
		idToCode.put(id, code);
	}

	public Set<Long> clearCache(Collection<Long> objectsToCheck) throws PalioException 
	{
		final Set<Long> objectsToClear = new HashSet<Long>(objectsToCheck);
		boolean anyGroovyChanged = false;
		// Same monitor as the synchronized methods, so rewriting files and clearing the cache
		// cannot interleave with compiling or loading.
		synchronized (GroovyEngine10.this)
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
				// A null row means the ID is not Groovy type 101 or 102. Its old file is still
				// removed, but nothing counts as changed.
				final Object[] row = instance.getPalioConnector().readLine("select CODE, TAG from P_OBJECTS where TYPE_ID IN (101, 102) and ID = " + objectID);
				if(row != null)
				{
					File file = getFile((String) row[0]);
					anyGroovyChanged = true;
					writeToFile(file, (String) row[1], objectID, (String) row[0]);
				}
			}
			if(anyGroovyChanged)
			{
				// The dependency IDs are copied here because the clearCache() call that follows
				// empties them.
				synchronized (groovyDependency)
				{
					objectsToClear.addAll(groovyDependency);
				}
				clearCache();
			}
		}
		if(anyGroovyChanged)
		{
			// Listeners are fired outside the lock, and only when at least one Groovy row was
			// rewritten.
			instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.REFRESH));
		}
		return objectsToClear;
	}

	@Override
	public void clearCache()
	{			
		synchronized (groovyDependency)
		{
			groovyDependency.clear();
		}
		
		super.clearCache();
	}

	public synchronized Class compileToPalioClass(Long ID, String code, String body) throws ClassNotFoundException
	{
		// Loads by dotted CODE from the files already written.
		return loadClass(code, false);
	}

	public synchronized CompilationFailedException getCompilationError(String code, String body)
	{		
		try
		{
			// Compiles the body under a file name like a/b/C.groovy. It returns null on success,
			// or the compilation exception otherwise.
			parseClass(body, code.replace('.', File.separatorChar) + ".groovy");
			return null;
		}
		catch(CompilationFailedException e)
		{
			return e;
		}
	}

	public synchronized Class getCompiledClass(String name) throws ClassNotFoundException
	{
		return loadClass(name, false);
	}

	/**
	 * Synchronized, so every four-argument load waits for the engine monitor held by the methods
	 * above.
	 */
	@Override
	public synchronized Class loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript, boolean resolve) throws ClassNotFoundException
	{
		return super.loadClass(name, lookupScriptFiles, preferClassOverScript, resolve);
	}

}
