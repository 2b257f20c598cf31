/*
 * Robolectric tests of the toolbox launch screen. They open tools by category rows, by openTool
 * and by search, and check that each screen-type tool starts its own activity and returns to the
 * toolbox when finished.
 */
package dev.quadavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {
    @Test
    public void toolRowsOpenTheirPagesAndScreens() {
        Phone phone = Phone.launch(-1);
        phone.tap("category:system");
        phone.tap("tool:connection");
        assertNotNull(phone.find("page:connection"));
        // Launched with uid -1, the connection page reports Shizuku as not installed.
        assertNotNull(phone.find("Shizuku is not installed."));
        for (String page : new String[]{"recovery", "about"}) {
            MainActivity.owner().openTool(page);
            phone.settle();
            assertNotNull(phone.find("page:" + page));
        }
        // Themes and components share ThemesActivity, and icons and icon packs share
        // IconsActivity. Map.of has no fixed order, so each screen must be closed before the next
        // key.
        Map<String, Class<? extends Activity>> screens = Map.of("themes", ThemesActivity.class,
                "components", ThemesActivity.class, "icons", IconsActivity.class,
                "icon_packs", IconsActivity.class, "support", SupportActivity.class);
        for (Map.Entry<String, Class<? extends Activity>> screen : screens.entrySet()) {
            MainActivity.owner().openTool(screen.getKey());
            phone.settle();
            assertEquals(screen.getKey(), screen.getValue(), phone.top().getClass());
            // Finishing the top activity returns to the toolbox, so the next openTool starts from
            // the same place.
            phone.top().finish();
            phone.settle();
            assertTrue(phone.top() instanceof ToolboxActivity);
        }
    }

    @Test
    public void searchFindsToolsOrSaysNoneFound() {
        Phone phone = Phone.launch(-1);
        phone.tap("nav:search");
        EditText field = phone.find("search-tools");
        field.setText("font");
        phone.settle();
        assertNotNull(phone.find("tool:fonts"));
        // A query matching no tool swaps the results for the empty-state hint.
        field.setText("zebra");
        phone.settle();
        assertNotNull(phone.find("No tools found. Try font, theme, icons or Restore."));
    }
}
