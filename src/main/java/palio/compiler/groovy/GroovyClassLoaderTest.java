/*
 * Loads one Groovy class twice through a GroovyClassLoader whose resource loader looks for sources
 * under the Q:/ directory. Each step prints what it looks for and what it finds.
 */
package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyResourceLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class GroovyClassLoaderTest {

	public static void main(String[] args)
	{
		GroovyClassLoader groovy = new GroovyClassLoader();
		// The resolver drops a trailing ".groovy" and maps dots to slashes. For example,
		// "a.b.C.groovy" becomes "Q:/a/b/C.groovy". It returns null when that file does not exist.
		groovy.setResourceLoader(new GroovyResourceLoader()
		{
			public URL loadGroovySource(String name) throws MalformedURLException
			{
				if(name.endsWith(".groovy"))
				{
					name = name.substring(0, name.length() - 7);
				}
				
				final String path = "Q:/" + name.replace('.', '/') + ".groovy";
				File file = new File(path);
				
				if(file.exists())
				{
					System.out.println("Found file " + file);
					return file.toURL();
				}
				else
				{
					return null;
				}
			}
			
		});

		// The same name is requested twice, so the output shows both the first lookup and the
		// repeated one.
		test(groovy, "zielony.czerwony.niebieski");
		test(groovy, "zielony.czerwony.niebieski");		
	}
	
	private static void test(GroovyClassLoader loader, String name)
	{
		System.out.println("Testing name " + name);
		// For example, "zielony.czerwony.niebieski" becomes "zielony/czerwony/niebieski.groovy"
		// before it is handed to the loader.
		name = name.replace('.', '/') + ".groovy";
		System.out.println("Searching for class " + name);
		try
		{
			System.out.println("Returning class " + loader.loadClass(name, true, false, false).getName());
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
