package app.ui;

/**
 * Loads a class by name through the class loader of the app.
 */
public final class ReflectiveLoader {
	public static Class loadClass(String name) throws ClassNotFoundException
	{
		return Class.forName(name, true, ReflectiveLoader.class.getClassLoader());
	}
}
