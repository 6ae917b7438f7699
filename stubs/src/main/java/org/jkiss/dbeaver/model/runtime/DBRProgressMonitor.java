// Stand-in for the host application's interface: org.jkiss.dbeaver.model.runtime.DBRProgressMonitor.
package org.jkiss.dbeaver.model.runtime;

/**
 * Progress of a long operation.
 */
public interface DBRProgressMonitor {

    void beginTask(String name, int totalWork);

    void subTask(String name);

    void done();
}
