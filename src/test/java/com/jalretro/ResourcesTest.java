/*
 * Robolectric tests that check the app's resources against the R class. The committed R.java must
 * declare the same classes and fields as the one aapt writes to target/aapt, so that file must
 * already exist, relative to the working directory. The other tests walk R's nested classes by
 * reflection, reading each static int field with getInt(null) and passing it to Resources or
 * LayoutInflater.
 */
package com.jalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void aaptMakesTheCommittedR() throws IOException {
        // Both files are reduced to their declarations, so spacing or comments may differ, but any
        // changed, added or reordered field or value fails.
        assertEquals(declarations(Path.of("src/main/java/com/jalretro/R.java")),
                declarations(Path.of("target/aapt/com/jalretro/R.java")));
    }

    @Test
    public void everyStringHasText() throws IllegalAccessException {
        for (Field f : R.string.class.getFields()) {
            String text = res.getString(f.getInt(null));
            // Fails on empty text or on text equal to the field name, e.g. Common_Ok whose text is
            // "Common_Ok".
            assertFalse(f.getName(), text.isEmpty() || text.equals(f.getName()));
        }
        assertEquals("OK", res.getString(R.string.Common_Ok));
    }

    @Test
    public void everyLayoutInflatesAndHoldsEveryId() throws IllegalAccessException {
        LayoutInflater inflater = LayoutInflater.from(context);
        Set<String> found = new HashSet<>();
        for (Field layout : R.layout.class.getFields()) {
            View root = inflater.inflate(layout.getInt(null), null);
            for (Field id : R.id.class.getFields()) {
                // An id counts once any layout holds it, so each id needs at least one layout, not
                // every layout.
                if (root.findViewById(id.getInt(null)) != null) {
                    found.add(id.getName());
                }
            }
        }
        for (Field id : R.id.class.getFields()) {
            assertTrue(id.getName(), found.contains(id.getName()));
        }
        assertTrue(inflater.inflate(R.layout.login, null).findViewById(R.id.txtPassword) instanceof EditText);
    }

    @Test
    public void otherResourcesHaveTheirTypeAndLoad() throws IllegalAccessException {
        check(R.drawable.class, "drawable", id -> assertNotNull(res.getDrawable(id, null)));
        check(R.color.class, "color", id -> assertNotNull(res.getColorStateList(id, null)));
        check(R.dimen.class, "dimen", id -> assertTrue(res.getDimension(id) > 0));
        // The integer is discarded; only the lookup must not throw.
        check(R.integer.class, "integer", res::getInteger);
        // Styles get only the type and name check in check.
        check(R.style.class, "style", id -> { });
    }

    private void check(Class<?> type, String typeName, IntConsumer load) throws IllegalAccessException {
        for (Field f : type.getFields()) {
            int id = f.getInt(null);
            // The id must resolve back to the same type and name, e.g. R.color.x must be
            // "color/x".
            assertEquals(typeName + "/" + f.getName(), res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            load.accept(id);
        }
    }

    /** The classes and fields that an R file declares, in its order, comments and spacing left out. */
    private static String declarations(Path file) throws IOException {
        // (?s) lets the non-greedy match span lines, removing each block comment.
        String text = Files.readString(file).replaceAll("(?s)/\\*.*?\\*/", "");
        // Matches class headers and int or int[] fields up to their semicolon.
        Matcher m = Pattern.compile("class \\w+|int(\\[\\])? \\w+\\s*=[^;]*;").matcher(text);
        List<String> out = new ArrayList<>();
        while (m.find()) {
            // Removing all whitespace turns "int a = 0x1;" into "inta=0x1;".
            out.add(m.group().replaceAll("\\s+", ""));
        }
        return String.join("\n", out);
    }
}
