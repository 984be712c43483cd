package com.uzmap.pkg.uzcore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs one module under the engine host with a calls file, one call a line as
 * "methodName {json params}", and prints every reply as one line. Run it as the README says:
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
            for (String reply : host.call(method, params)) {
                System.out.println(reply);
            }
        }
    }
}
