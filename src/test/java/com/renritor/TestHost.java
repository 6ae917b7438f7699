package com.renritor;

import com.renritor.lm.api.LMLicense;
import com.renritor.ui.license.internal.LMUIActivator;

import example.LicenceServerStandIn;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.swt.widgets.Display;

/**
 * Does the example host's part once per test run: the licence server stand-in on loopback, a
 * temporary workspace, the display and the plug-in activator.
 */
public final class TestHost {

    private static boolean started;

    private TestHost() {}

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        System.setProperty("lm.server.url", LicenceServerStandIn.start().getUrl());
        System.setProperty("workspace.dir", Files.createTempDirectory("workspace").toString());
        Display.getDefault();
        new LMUIActivator().start(null);
        started = true;
    }

    /**
     * A license as the server would describe it: a standard license of the test product that
     * ended in 2021, changed by the given "key=value" lines.
     */
    public static LMLicense license(String... changes) throws Exception {
        Properties data = new Properties();
        data.load(new StringReader("id=L-1\ntype=S\nformat=EXTENDED\nproduct=desktop\nproductVersion=26.3.0\nusers=25\n"
            + "years=1\nissued=2020-01-01T00:00:00Z\nstart=2020-01-01T00:00:00Z\nend=2021-01-01T00:00:00Z\n"
            + String.join("\n", changes)));
        data.values().removeIf(""::equals);
        return new LMLicense(data, new byte[]{1, 2, 3});
    }
}
