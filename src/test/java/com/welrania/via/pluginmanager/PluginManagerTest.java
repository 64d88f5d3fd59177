/*
 * Compiles a small Runnable class at test time, packs it into a jar with a service provider entry,
 * and puts the jar in a plugins directory. It then checks that PluginManager, given that
 * directory, returns an instance of the class when asked for Runnable plugins.
 */
package com.welrania.via.pluginmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerTest {

	@TempDir
	File tmp;

	@Test
	void findsServiceImplementationInJarOfPluginsDirectory() throws Exception {
		File src = new File(tmp, "src/testplugin/Hello.java");
		src.getParentFile().mkdirs();
		Files.writeString(src.toPath(), "package testplugin; public class Hello implements Runnable { public void run() {} }");
		File classes = new File(tmp, "classes");
		// The system compiler returns 0 on success; getSystemJavaCompiler needs a JDK, not only a
		// runtime.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()));

		File plugins = new File(tmp, "plugins");
		plugins.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "hello.jar")))) {
			jar.putNextEntry(new JarEntry("testplugin/Hello.class"));
			jar.write(Files.readAllBytes(new File(classes, "testplugin/Hello.class").toPath()));
			// Under the ServiceLoader convention, the services file is named after the interface
			// and lists the implementing class names, one per line.
			jar.putNextEntry(new JarEntry("META-INF/services/java.lang.Runnable"));
			jar.write("testplugin.Hello\n".getBytes(StandardCharsets.UTF_8));
		}

		PluginManager pm = new PluginManager();
		pm.addPluginDirectory(plugins);
		List<Runnable> found = pm.findPlugins(Runnable.class);
		// The check asks only that the compiled class be among the results, not that it be the
		// only one; the list is the failure message.
		assertTrue(found.stream().anyMatch(r -> r.getClass().getName().equals("testplugin.Hello")), found.toString());
	}
}
