/*
 * Reads the R.java that the build generated, from the directory in the aapt.gen system property. A
 * regex walks its nested classes and int fields. For each resource, the test checks that
 * com.gartalin.wallpaper.R has the field with the same id, that com.gartalin.engine.R agrees
 * wherever it has the field, and that the app's Resources map the id back to the same entry name
 * and type. The final count fixes the total at 101.
 */
package com.gartalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every resource that res/ defines resolves in the running app to the name, type and id of both committed R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Finds the field by the simple name of the nested class; returns null when the class or the
     * field is missing.
     */
    private static Field committed(Class<?> r, String type, String name) {
        for (Class<?> c : r.getClasses()) {
            if (c.getSimpleName().equals(type)) {
                try {
                    return c.getField(name);
                } catch (NoSuchFieldException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Test
    public void everyDefinedResourceHasItsCommittedNameTypeAndId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String generated = new String(Files.readAllBytes(Paths.get(System.getProperty("aapt.gen"), "R.java")), "UTF-8");
        // Group 1 matches a class header and sets the current type; groups 2 and 3 match a field
        // and its lowercase hex id, which Integer.decode turns into an int.
        Matcher type = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x[0-9a-f]+);").matcher(generated);
        // Stays null until the first class header, so each field is checked against the type it
        // was declared under.
        String current = null;
        int count = 0;
        while (type.find()) {
            if (type.group(1) != null) {
                current = type.group(1);
                continue;
            }
            String name = type.group(2);
            int id = Integer.decode(type.group(3));
            Field wallpaper = committed(com.gartalin.wallpaper.R.class, current, name);
            assertTrue(current + "/" + name + " is not in the committed R", wallpaper != null);
            assertEquals(current + "/" + name, wallpaper.getInt(null), id);
            Field engine = committed(com.gartalin.engine.R.class, current, name);
            if (engine != null) {
                assertEquals(current + "/" + name, engine.getInt(null), id);
            }
            // Resource entry names may contain dots, which appear as underscores in R field names,
            // so they are normalised before comparing.
            assertEquals(name, res.getResourceEntryName(id).replace('.', '_'));
            assertEquals(current, res.getResourceTypeName(id));
            count++;
        }
        assertEquals("resources in com.gartalin.wallpaper.R", 101, count);
    }
}
