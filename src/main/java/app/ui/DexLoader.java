package app.ui;

/**
 * Loads a class of the app's code by name.
 */
public final class DexLoader {
	public static Class loadClass(String name) throws ClassNotFoundException
	{
		return Class.forName(name, true, DexLoader.class.getClassLoader());
	}
}
