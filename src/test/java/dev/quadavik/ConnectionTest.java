package dev.quadavik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection page: Connect, Refresh connection and Test native access. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private static Phone connectionPage(int shizukuUid) {
        Phone phone = Phone.launch(shizukuUid);
        MainActivity.owner().openTool("connection");
        phone.settle();
        return phone;
    }

    @Test
    public void connectReachesTheService() throws Exception {
        Phone phone = connectionPage(2000);
        phone.tap("Connect Shizuku");
        assertNotNull(MainActivity.iconsService());
        assertNotNull(phone.find("Shizuku is connected"));
        assertTrue(SupportLog.export(phone.app).toString().contains("\"connection\""));
    }

    @Test
    public void connectRefusesRootOrNoShizuku() {
        Phone phone = connectionPage(0);
        phone.tap("Connect Shizuku");
        assertNull(MainActivity.iconsService());
        assertNotNull(phone.find("Shizuku runs as root, which VFont does not support. Restart Shizuku through Wireless debugging or ADB."));
    }

    @Test
    public void connectWithoutShizukuSaysItIsNotRunning() {
        Phone phone = connectionPage(-1);
        phone.tap("Connect Shizuku");
        assertNull(MainActivity.iconsService());
        assertNotNull(phone.find("Shizuku is not running. Start it, then connect."));
    }

    @Test
    public void refreshShowsTheServiceStatusAndActiveFont() throws Exception {
        Phone phone = connectionPage(2000);
        phone.tap("Connect Shizuku");
        phone.tap("Refresh connection");
        String font = new JSONObject(MainActivity.iconsService().status()).getString("active_font_target");
        phone.until(() -> Phone.find(phone.top().getWindow().getDecorView(), "The VFont service is running as UID "
                + android.os.Process.myUid() + ". Active font: " + font + ".") != null);
    }

    @Test
    public void probeReportsTheUnavailableTransportAndReleasesTheLock() throws Exception {
        Phone phone = connectionPage(2000);
        phone.tap("Connect Shizuku");
        phone.tap("Troubleshooting");
        phone.tap("Test native access");
        assertTrue(MainActivity.operationActive() || !phone.stack.isEmpty());
        phone.until(() -> !MainActivity.operationActive());
        assertTrue(phone.top() instanceof ToolboxActivity);
        TextView status = (TextView) Phone.find(phone.top().getWindow().getDecorView(),
                "Native access is unavailable: Native access needs the Shizuku service (UID 2000) (not_shell).");
        assertNotNull(status);
        assertFalse(MainActivity.operationActive());
        assertTrue(SupportLog.export(phone.app).toString().contains("font_probe"));
    }
}
