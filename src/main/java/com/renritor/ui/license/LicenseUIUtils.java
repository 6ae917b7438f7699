/*
 * Builds display strings for license details from localized templates in LMUIMessages: a
 * user-count label and a support-period label. For subscription licenses, the support end date
 * comes from the license service's subscription info. For other licenses it comes from the
 * license's own end times. A failed service lookup is logged, and the label falls back to not
 * applicable. The workspace ID is also exposed as a client identifier.
 */
package com.renritor.ui.license;

import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMSubscription;
import com.renritor.lm.api.LMUtils;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.ui.license.internal.LMUIMessages;

import java.util.Date;

import org.eclipse.osgi.util.NLS;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class LicenseUIUtils {

    private static final Log log = Log.getLog(LicenseUIUtils.class);

    public static String getClientId() {
        return DBWorkbench.getPlatform().getWorkspace().getWorkspaceId();
    }

    @NotNull
    public static String getLicenseUserNumber(@NotNull LMLicense productLicense) {
        String userNumber;
        // Unlimited-user licenses are checked first, so their count is never shown. A count of 0
        // or 1 shows as single user, and a count such as 5 is bound into the multiuser template as
        // its argument.
        if (LMUtils.isUnlimitedUsersLicense(productLicense)) {
            userNumber = LMUIMessages.dialog_area_type_unlimited;
        } else if (productLicense.getUsersNumber() <= 1) {
            userNumber = LMUIMessages.dialog_area_label_text_single_user;
        } else {
            userNumber = NLS.bind(LMUIMessages.dialog_area_label_text_multiuser, productLicense.getUsersNumber());
        }
        return userNumber;
    }

    @NotNull
    public static String getLicenseSupportPeriod(@NotNull LMLicense license) {
        // EAP licenses skip every date lookup below and always show not applicable.
        if (license.getLicenseType() == LMLicenseType.EAP) {
            return LMUIMessages.dialog_area_label_text_not_applicable;
        }
        Date endDate = null;
        if (license.isSubscription()) {
            DBPLicenseService licenseService = LMAppUtils.getLicenseService();
            // Any exception from the service is logged and not rethrown, which leaves endDate null
            // so the label becomes not applicable. A null subscription has the same effect.
            try {
                LMSubscription subscription = licenseService.getSubscriptionInfo(license);
                if (subscription != null) {
                    endDate = subscription.getExpirationDate();
                }
            } catch (Exception e) {
                log.warn("Error getting subscription info", e);
            }
        } else {
            // A persisted end time takes precedence, and the calculated end time is used only when
            // none is stored.
            endDate = license.getLicenseEndTimeForPersistence() != null ? license.getLicenseEndTimeForPersistence() : license.getCalculatedLicenseEndTime();
        }
        if (endDate == null) {
            return LMUIMessages.dialog_area_label_text_not_applicable;
        }

        return NLS.bind(LMUIMessages.dialog_area_label_text_until, LMUIConstants.DATE_FORMAT.format(endDate));
    }
}
