/*
 * Shows the Toolbox screen for the running MainActivity, which is taken as the host. Each Toolbox
 * built here is attached to the host and detached again when it is rebuilt, on exit or on
 * destruction. Without a host, the activity relaunches MainActivity with the saved page and query,
 * then closes. If the host no longer wants the Toolbox, it cancels the launch and closes.
 * Configuration changes are handled in place by rebuilding the Toolbox with the same page and
 * query.
 */
package dev.quadavik;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.window.OnBackInvokedDispatcher;

/** Hosts the Toolbox screen attached to the running MainActivity. */
public final class ToolboxActivity extends Activity {
    private MainActivity main;
    Toolbox toolbox;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        main = MainActivity.owner();
        if (main == null) {
            // No running MainActivity: relaunch it, passing on the saved page and query.
            Intent revive = new Intent(this, MainActivity.class);
            if (bundle != null) {
                revive.putExtra("toolbox_page",
                        bundle.getString("page", "home"));
                revive.putExtra("toolbox_query",
                        bundle.getString("query", ""));
            }
            startActivity(revive);
            finish();
            return;
        }
        // The host declined this launch, so it is told to cancel it and nothing is built.
        if (!main.wantsToolbox()) {
            main.cancelToolboxLaunch();
            finish();
            return;
        }
        MainActivity.styleSystemBars(getWindow(), MainActivity.palette(this));
        // A fresh start takes the page and query from the host. A restored one uses the saved
        // values, defaulting to "home" and an empty query.
        toolbox = new Toolbox(this, main,
                bundle == null ? main.toolboxPage() : bundle.getString("page", "home"),
                bundle == null ? main.toolboxQuery() : bundle.getString("query", ""));
        main.attachToolbox(toolbox);
        setContentView(toolbox.view);
        // Runs only on a fresh start, so a recreated activity does not open IconsActivity again.
        if (bundle == null && IconsActivity.hasPendingTrial(this))
            startActivity(new Intent(this, IconsActivity.class));
        // On API 33 and newer, back arrives through the dispatcher; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    }

    private void handleBack() {
        // The Toolbox gets first chance at back; only when it returns false does back move on to
        // leaving the screen.
        if (toolbox != null && toolbox.back())
            return;
        // Stay while the host reports ongoing work.
        if (main != null && main.uiBusy())
            return;
        // Leaving the last Toolbox screen detaches it and closes the host too.
        if (main != null && toolbox != null)
            main.detachToolbox(toolbox);
        if (main != null)
            main.finish();
        finish();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (main != null) {
            // Each return to the foreground reconnects the host and refreshes the Toolbox status.
            main.refreshToolboxConnection();
            if (toolbox != null)
                toolbox.refreshStatus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        if (toolbox != null) {
            out.putString("page", toolbox.page());
            out.putString("query", toolbox.query());
        }
        super.onSaveInstanceState(out);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Closes this activity's help sheet before the screen is rebuilt for the new
        // configuration.
        ToolUi.closeHelp(this);
        if (toolbox == null)
            return;
        String page = toolbox.page();
        String query = toolbox.query();
        // The old Toolbox is detached before its replacement is attached, so attach and detach
        // calls stay paired.
        main.detachToolbox(toolbox);
        toolbox = new Toolbox(this, main, page, query);
        main.attachToolbox(toolbox);
        setContentView(toolbox.view);
        MainActivity.styleSystemBars(getWindow(), MainActivity.palette(this));
    }

    @Override
    protected void onDestroy() {
        // Closes this activity's help sheet and detaches the Toolbox before the activity goes
        // away.
        ToolUi.closeHelp(this);
        if (main != null && toolbox != null)
            main.detachToolbox(toolbox);
        super.onDestroy();
    }
}
