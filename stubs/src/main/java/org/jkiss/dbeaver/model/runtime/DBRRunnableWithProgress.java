// Stand-in for the host application's interface: org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress.
package org.jkiss.dbeaver.model.runtime;

import java.lang.reflect.InvocationTargetException;

/**
 * Operation that reports its progress to a monitor.
 */
@FunctionalInterface
public interface DBRRunnableWithProgress {

    void run(DBRProgressMonitor monitor) throws InvocationTargetException, InterruptedException;
}
