// Stand-in for the host application's class: org.jkiss.utils.IOUtils.
package org.jkiss.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream helpers.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Copies all the reader's text to the writer; neither is closed.
     */
    public static void copyText(Reader reader, Writer writer) throws IOException {
        reader.transferTo(writer);
        writer.flush();
    }
}
