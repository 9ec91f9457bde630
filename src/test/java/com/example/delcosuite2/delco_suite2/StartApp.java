/*
 * Runs MainActivity as a user first sees it and reports the result without asserting anything. The
 * link comes from the link system property: usb selects USB, and anything else, or no value,
 * selects Bluetooth. It prints the title, the page titles, the rows of three adapters, the visible
 * menu tree, the current link and any open dialog. It then draws the decor view into
 * target/screen.png, which the native graphics mode makes possible.
 */
package com.example.delcosuite2.delco_suite2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.widget.SimpleAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start (README): the host's part, then MainActivity launched; prints the screen and writes
 * target/screen.png. Not a test: `mvn -q test -Dtest=StartApp [-Dlink=usb]`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        if ("usb".equals(System.getProperty("link"))) host.usb();
        else host.bluetooth();
        host.launch();
        MainActivity activity = host.activity;

        StringBuilder screen = new StringBuilder("== " + activity.getTitle() + "\n");
        // Pages are numbered from 1 in the printout, though the adapter counts from 0.
        for (int i = 0; i < activity.mViewPager.getAdapter().getCount(); i++)
            screen.append("page ").append(i + 1).append(": ").append(activity.mViewPager.getAdapter().getPageTitle(i)).append('\n');
        rows(screen, "tab 1", activity.mDataAdapter);
        rows(screen, "tab 2", activity.mStateBytesAdapter);
        rows(screen, "tab 3", activity.mErrorsAdapter);
        activity.onPrepareOptionsMenu(host.menu);
        screen.append("menu:\n");
        menu(screen, host.menu, "  ");
        // GetCurrentDevice 1 is Bluetooth and 2 is USB; any other value prints a dash. The
        // connection state is added only when a connector exists.
        screen.append("link: ").append(host.service.GetCurrentDevice() == 1 ? "Bluetooth" : host.service.GetCurrentDevice() == 2 ? "USB" : "-");
        if (host.service.mDeviceConnector != null)
            screen.append(host.service.mDeviceConnector.isConnected() ? ", connected" : ", not connected");
        // Only a dialog still showing is listed, followed by each row of its list, such as the
        // link chooser's choices.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("\ndialog: ").append(org.robolectric.Shadows.shadowOf(dialog).getTitle());
            for (int i = 0; i < dialog.getListView().getCount(); i++)
                screen.append("\n  ").append(dialog.getListView().getItemAtPosition(i));
        }
        System.out.println(screen);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The file path is relative to the
        // working directory, so target/ must exist for the FileOutputStream to open.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        host.close();
    }

    private static void rows(StringBuilder screen, String title, SimpleAdapter adapter) {
        screen.append(title).append(":\n");
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            screen.append("  ").append(row.get("name"));
            // A row whose value is null prints its name alone.
            if (row.get("value") != null) screen.append(" = ").append(row.get("value"));
            screen.append('\n');
        }
    }

    private static void menu(StringBuilder screen, android.view.Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are skipped together with their submenus. Each submenu level indents
            // two more spaces, and disabled items are marked.
            if (!item.isVisible()) continue;
            screen.append(indent).append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append('\n');
            if (item.hasSubMenu()) menu(screen, item.getSubMenu(), indent + "  ");
        }
    }
}
