package dev.quadavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher starts MainActivity, which shows the Toolbox home. Run alone it is the
 * README's start command: -Dtool=ID opens that tool, -Dshizuku=UID starts the Shizuku stand-in,
 * and the screen is written to target/start.png at a phone's density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherOpensToolboxHome() throws Exception {
        Phone phone = Phone.launch(Integer.parseInt(System.getProperty("shizuku", "-1")));
        assertTrue(phone.top() instanceof ToolboxActivity);
        for (ToolCatalog.Category category : ToolCatalog.CATEGORIES)
            assertNotNull(phone.find("category:" + category.id()));
        assertEquals(5, ToolCatalog.CATEGORIES.size());
        String tool = System.getProperty("tool", "");
        if (!tool.isEmpty()) {
            MainActivity.owner().openTool(tool);
            phone.settle();
        }
        assertTrue(phone.screenshot("start").length() > 0);
    }
}
