// Stand-in for the host application's class: org.jkiss.dbeaver.utils.HelpUtils.
package org.jkiss.dbeaver.utils;

import org.jkiss.utils.CommonUtils;

/**
 * Links into the product's online documentation.
 */
public final class HelpUtils {

    private HelpUtils() {
    }

    /**
     * The product property helpURL followed by the topic.
     */
    public static String getHelpExternalReference(String topic) {
        return CommonUtils.notEmpty(GeneralUtils.getProductProperty("helpURL")) + topic;
    }
}
