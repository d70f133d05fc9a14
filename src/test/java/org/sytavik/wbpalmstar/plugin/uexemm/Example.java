/*
 * Feeds every line of the file named by the calls system property to one Page, then stops that
 * page's server even if a call throws.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the page's calls from the file that -Dcalls names (see README.md). */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        try {
            // Blank and # lines go through too; Page.call skips them.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                page.call(line);
            }
        } finally {
            page.server.stop();
        }
    }
}
