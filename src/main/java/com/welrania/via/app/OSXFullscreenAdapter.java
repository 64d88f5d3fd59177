package com.welrania.via.app;

import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class offers static access to the OSX fullscreen API. It all
 * is a dynamic/reflection based implementation. It offers the possibility
 * to add fullscreen functionality to your app, if the Java-Version on
 * the target-machine comes with the Apple-Extensions.
 */
public abstract class OSXFullscreenAdapter {

	private static final Logger log = Logger.getLogger(OSXFullscreenAdapter.class);

	/**
	 * @return true if OSX-Fullscreen is available on this platform.
	 */
	public static boolean fullscreenSupported() {
		try {
			// Only the presence of the utility class is checked; toggleFullScreen also needs the
			// Application class, which this test does not probe.
			Class.forName("com.apple.eawt.FullScreenUtilities");
			return true;
		} catch (final ClassNotFoundException e) {
			log.info("fullscreen seems not available.", e);
		}
		return false;
	}
	
	/**
	 * Enables or disables fullscreen ability for a window.
	 * If enabled, a small icon appears next to the MAC close-buttons on that window.
	 * 
	 * @param window The window.
	 * @param enableFullscreen Flag to enable or disable fullscreen ability.
	 */
	public static void setWindowCanFullscreen(final Window window, final boolean enableFullscreen) {
		try {
			final Class applicationClass = Class.forName("com.apple.eawt.FullScreenUtilities");
			final Method m = applicationClass.getMethod("setWindowCanFullScreen", Window.class, boolean.class);
			// Static method, so the receiver passed to invoke is null.
			m.invoke(null, window, enableFullscreen);
		} catch (final ClassNotFoundException e) {
			log.info("Fullscreen is not supported.", e);
		} catch (SecurityException | InvocationTargetException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException e) {
			log.warn("Fullscreen is not supported.", e);
		}
	}
	
	/**
	 * Sends a toggle-request for fullscreen. 
	 * 
	 * @param window The window.
	 */
	public static void toggleFullScreen(final Window window) {
		try {
			final Class applicationClass = Class.forName("com.apple.eawt.Application");
			
		    final Method m1 = applicationClass.getMethod("getApplication");
		    // The application singleton is fetched first because requestToggleFullScreen is an
		    // instance method.
		    final Object app = m1.invoke(null);
		    
			final Method m2 = applicationClass.getMethod("requestToggleFullScreen", Window.class);
			m2.invoke(app, window);
			
		} catch (final ClassNotFoundException e) {
			log.info("Fullscreen is not supported.", e);
		} catch (SecurityException | InvocationTargetException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException e) {
			log.warn("Fullscreen is not supported.", e);
		}
	}
	
	
	
	protected final Object targetObject;
	protected final Method targetMethod;
	protected final String proxySignature;
	protected final Window window;
	
	/**
	 * Fields are set once and never changed after construction.
	 */
	protected OSXFullscreenAdapter(final String proxySignature, final Window window, final Object target, final Method handler) {
		this.proxySignature = proxySignature;
		this.window = window;
		this.targetObject = target;
		this.targetMethod = handler;
	}
	
	/**
	 * This is the class that is used as Fullscreen-Listener in the fullscreen API.
	 * For every action you're able to register the handler-only 4 actions are
	 * possible: Entering, Entered, Exiting and Exited.
	 */
	public static class OSXFullscreenListener implements InvocationHandler {
		
		private final Map<String, Object> targets = new HashMap<>();
		private final Map<String, Method> methods = new HashMap<>();
		
		public OSXFullscreenListener(final Window window) {
			try {
	
				final Class utilityClass = Class.forName("com.apple.eawt.FullScreenUtilities");
				final Class listenerClass = Class.forName("com.apple.eawt.FullScreenListener");
				final Method addListenerMethod = utilityClass.getDeclaredMethod("addFullScreenListenerTo", new Class[] { Window.class, listenerClass });
	
				// The proxy implements the listener interface only by name, which lets this code
				// compile and load on platforms without the Apple classes.
				final Object osxAdapterProxy = Proxy.newProxyInstance(
						OSXFullscreenListener.class.getClassLoader(),
						new Class[] { listenerClass },
						this);
	
				// The listener is attached to the window here, so every instance of this class is
				// bound to exactly one window from construction on.
				addListenerMethod.invoke(null, new Object[] { window, osxAdapterProxy });
			} catch (final ClassNotFoundException cnfe) {
				// Construction never throws; on failure the listener simply stays unattached and
				// registered handlers are never called.
				log.error("This version of Mac OS X does not support full screen mode.", cnfe);
			} catch (final Exception ex) {
				log.error("Could not initialize full screen listener.", ex);
			}
		}
		
		/**
		 * Sets a handler to execute when the fullscreen should be entered.
		 * @param target The target -object where the handler-method is known.
		 * @param handler The handler-method.
		 */
		public void setWindowEnteringFullscreenHandler(final Object target, final Method handler) {
			final String methodName = "windowEnteringFullScreen";
			// Setting a handler again for the same event replaces the previous target and method.
			targets.put(methodName, target);
			methods.put(methodName, handler);
		}
		
		/**
		 * Sets a handler to execute when the fullscreen has been entered.
		 * @param target The target -object where the handler-method is known.
		 * @param handler The handler-method.
		 */
		public void setWindowEnteredFullscreenHandler(final Object target, final Method handler) {
			final String methodName = "windowEnteredFullScreen";
			targets.put(methodName, target);
			methods.put(methodName, handler);
		}
		
		/**
		 * Sets a handler to execute when the fullscreen exit has been finished.
		 * @param target The target -object where the handler-method is known.
		 * @param handler The handler-method.
		 */
		public void setWindowExitedFullscreenHandler(final Object target, final Method handler) {
			final String methodName = "windowExitedFullScreen";
			targets.put(methodName, target);
			methods.put(methodName, handler);
		}

		/**
		 * Sets a handler to execute when the fullscreen was started to exit.
		 * @param target The target -object where the handler-method is known.
		 * @param handler The handler-method.
		 */
		public void setWindowExitingFullscreenHandler(final Object target, final Method handler) {
			final String methodName = "windowExitingFullScreen";
			targets.put(methodName, target);
			methods.put(methodName, handler);
		}
		
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			// Only the four registered callback names reach a handler; any other call on the
			// proxy, including Object methods such as toString, finds no entry and returns null.
			final Method targetMethod = methods.get(method.getName());
			if(targetMethod != null) {
				final Object targetObject = targets.get(method.getName());
				try {
					// The handler is invoked with no arguments, so it must be a public no-arg
					// method; the event object passed in args is dropped.
					targetMethod.invoke(targetObject);
				} catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
					// A failing handler is printed and swallowed so the exception never travels
					// back into the calling event code.
					e.printStackTrace();
				}
				
			}
			return null;
		}
		
	}
}
