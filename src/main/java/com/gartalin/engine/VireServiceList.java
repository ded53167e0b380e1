/*
 * Static registry of service classes and their live instances. registerServices records classes by
 * simple name. createServices instantiates each class through its no-argument constructor and
 * inits it with the engine. Classes registered while an engine exists are created at once and
 * paused if the list is paused. Pause, resume and destroy are forwarded to every live component,
 * and getRunningService looks one up by simple class name.
 */
package com.gartalin.engine;

import android.util.Log;

import java.util.ArrayList;

public class VireServiceList
{
	private static final ArrayList<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();
	private static final ArrayList<VireServiceComponent> components = new ArrayList<VireServiceComponent>();
	private static VireGLEngine engine = null;
	private static boolean paused = false;

	public static void createServices(VireGLEngine engine)
	{
		VireServiceList.engine = engine;

		for (ServiceInfo info : serviceInfos)
		{
			try
			{
				// A class that cannot be created, cast or initialized is logged and skipped; the
				// rest still start.
				VireServiceComponent component = (VireServiceComponent)info.serviceClass.newInstance();

				component.init(engine);
				components.add(component);
			}
			catch (Exception e)
			{
				Log.e("VireServiceList", "Can't instantiate class " + info.simpleName);
			}
		}
	}

	public static void destroyServices()
	{
		for (VireServiceComponent component : components)
			component.deinit();

		components.clear();
		// With engine cleared, classes registered afterwards are only recorded until the next
		// createServices.
		engine = null;
	}

	public static void pauseServices()
	{
		paused = true;

		for (VireServiceComponent component : components)
			component.pause();
	}

	public static void resumeServices()
	{
		for (VireServiceComponent component : components)
			component.resume();

		paused = false;
	}

	public static void registerServices(Class<?>[] classInfo)
	{
		for (Class<?> clsInfo : classInfo)
		{
			String className = clsInfo.getSimpleName();
			boolean doRegister = true;

			for (ServiceInfo info : serviceInfos)
			{
				// Duplicates are matched by simple name, so same-named classes in different
				// packages count as one.
				if (className.equals(info.simpleName))
				{
					doRegister = false;
					break;
				}
			}

			if (doRegister)
			{
				ServiceInfo info = new ServiceInfo();

				info.simpleName = className;
				info.serviceClass = clsInfo;
				serviceInfos.add(info);

				// Engine instance already exists: register new component
				if (engine != null)
				{
					try
					{
						VireServiceComponent component = (VireServiceComponent)info.serviceClass.newInstance();

						component.init(engine);
						components.add(component);

						// Engine is paused: pause component
						if (paused)
							component.pause();
					}
					catch (Exception e)
					{
						Log.e("VireServiceList", "Can't instantiate class " + info.simpleName);
					}
				}
			}
		}
	}

	public static VireServiceComponent getRunningService(String name)
	{
		for (VireServiceComponent component : components)
		{
			// Returns the first match by simple class name, or null if none matches.
			if (name.equals(component.getClass().getSimpleName()))
				return component;
		}

		return null;
	}

	final static class ServiceInfo
	{
		public Class<?> serviceClass;
		public String simpleName;

		private ServiceInfo()
		{
		}
	}
};
