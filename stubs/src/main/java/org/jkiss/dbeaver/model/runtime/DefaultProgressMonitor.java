// Stand-in for the host application's class: org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor.
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Hands progress on to an Eclipse progress monitor.
 */
public class DefaultProgressMonitor implements DBRProgressMonitor {

    private final IProgressMonitor nestedMonitor;

    public DefaultProgressMonitor(IProgressMonitor nestedMonitor) {
        this.nestedMonitor = nestedMonitor;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        nestedMonitor.beginTask(name, totalWork);
    }

    @Override
    public void subTask(String name) {
        nestedMonitor.subTask(name);
    }

    @Override
    public void done() {
        nestedMonitor.done();
    }
}
