package com.uzmap.pkg.uzcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs one module under the engine host with a calls file, one call a line as
 * "methodName {json params}", and prints every reply as one line, and what a call changed in the
 * engine (a dialog shown, views in the window, activities started, the vibrator). Run it as the README says:
 * mvn -q test -Dtest=ModuleStart -Dmodule=CLASS -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {

    @Test
    public void run() throws Exception {
        EngineHost host = new EngineHost(System.getProperty("module", "com.dorrobex.moduleDemo.APIModuleDemo"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/demo-calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            String params = space < 0 ? "{}" : line.substring(space + 1);
            System.out.println("> " + line);
            String before = engineState(host);
            for (String reply : host.call(method, params)) {
                System.out.println(reply);
            }
            String after = engineState(host);
            if (!after.equals(before)) {
                System.out.println(method + " engine " + after);
            }
        }
    }

    private static String engineState(EngineHost host) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup window = (ViewGroup) ((ViewGroup) host.activity().findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder started = new StringBuilder();
        for (Activity activity : host.started()) {
            started.append(activity.getClass().getSimpleName()).append(activity.isFinishing() ? "(finished) " : " ");
        }
        Vibrator vibrator = (Vibrator) host.activity().getSystemService(Context.VIBRATOR_SERVICE);
        return "{dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : "none")
                + ", views in window: " + window.getChildCount()
                + ", started: [" + started.toString().trim() + "]"
                + ", vibrating: " + shadowOf(vibrator).isVibrating() + "}";
    }
}
