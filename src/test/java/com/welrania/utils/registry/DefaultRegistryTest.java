/*
 * Checks the two registries. DefaultRegistry finds an object by any class or interface it is an
 * instance of, unless register was given the classes to find it by. It lists matches in
 * registration order, drops a removed object from its lookups, and tells a listener only of
 * objects of the classes it subscribed to. ClassBasedRegistry finds the values registered for a
 * class and for each of that class's supertypes.
 */
package com.welrania.utils.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DefaultRegistryTest {

	interface Tool {
	}

	interface Listener {
	}

	static class MyTool implements Tool, Listener {
	}

	@Test
	void findsObjectsByTheirTypes() {
		final Registry registry = new DefaultRegistry();
		final MyTool tool = new MyTool();
		final MyTool listenerOnly = new MyTool();
		registry.register(tool);
		// Registered only as a Listener, so it is missing from the Tool lookup; once tool is
		// removed, it is missing from the Object lookup too, which then holds just the string.
		registry.register(listenerOnly, Listener.class);
		registry.register("text");

		assertEquals(List.of(tool), new ArrayList<>(registry.findAll(Tool.class)));
		assertEquals(List.of(tool, listenerOnly), new ArrayList<>(registry.findAll(Listener.class)));
		assertSame(tool, registry.find(MyTool.class));
		assertSame("text", registry.find(CharSequence.class));

		registry.remove(tool);
		assertNull(registry.find(Tool.class));
		assertEquals(List.of(listenerOnly), new ArrayList<>(registry.findAll(Listener.class)));
		assertEquals(List.of("text"), new ArrayList<>(registry.findAll(Object.class)));
	}

	@Test
	void tellsListenersOfTheirClassesOnly() {
		final Registry registry = new DefaultRegistry();
		final List<String> told = new ArrayList<>();
		final RegistryListener listener = event -> told.add(event.objectsAreAdded() + " " + event.getChangedObjects());
		// The tool is an instance of both classes, yet each change reaches the listener only once;
		// the string belongs to neither class and never reaches it.
		registry.addRegistryListener(listener, Tool.class, Listener.class);

		final MyTool tool = new MyTool() {
			@Override
			public String toString() {
				return "tool";
			}
		};
		registry.register(tool);
		registry.register("text");
		registry.remove(tool);
		assertEquals(List.of("true [tool]", "false [tool]"), told);

		registry.removeRegistryListener(listener, Tool.class, Listener.class);
		registry.register(tool);
		assertEquals(2, told.size());

		final ClassBasedRegistry<String> byClass = new ClassBasedRegistry<>();
		byClass.register(Tool.class, "for tools");
		byClass.register(MyTool.class, "for my tools");
		// The anonymous class extends MyTool, so both values match, in registration order; a query
		// for Tool does not get the MyTool value.
		assertEquals(List.of("for tools", "for my tools"), new ArrayList<>(byClass.findAll(tool.getClass())));
		assertEquals(List.of("for tools"), new ArrayList<>(byClass.findAll(Tool.class)));
	}

}
