package com.renritor.ui.license;

import org.eclipse.swt.widgets.Shell;

/**
 * License invalid service
 */
public interface LicenseInvalidService {
    /**
     * Prompts license import in UI
     * @param validationError reason why the prompt is requested
     */
    boolean importMissingLicenseInUI(Shell window, Throwable validationError);
}
