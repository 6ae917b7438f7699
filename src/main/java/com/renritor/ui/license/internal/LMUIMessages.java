/*
 * Holds the license UI's localized strings as public static fields. Eclipse NLS fills these fields
 * from the LMUIResources properties bundle when the class initializes. Each field is matched to
 * the bundle key with exactly the same name, so renaming a field without renaming its key breaks
 * that text. Callers read fields directly or pass them as templates to NLS.bind, which replaces
 * {0}-style placeholders with the given arguments.
 */
package com.renritor.ui.license.internal;

import org.eclipse.osgi.util.NLS;

public class LMUIMessages extends NLS {

    /**
     * Base name of the properties bundle. NLS resolves locale-specific variants of the bundle from
     * this name.
     */
    private static final String BUNDLE_NAME = "com.renritor.ui.license.internal.LMUIResources"; //$NON-NLS-1$

    /**
     * Fields must stay public, static and non-final because NLS assigns them reflectively during
     * class initialization. If a field's key is absent from the bundle, NLS stores a
     * missing-message placeholder string in that field.
     */
    public static String license_load_title;
    public static String license_load_file_error;
    public static String license_load_active_error_title;
    public static String license_empty_title;
    public static String license_empty_message;
    public static String license_incorrect_text_title;
    public static String license_incorrect_text_message;
    public static String license_decode_title;
    public static String license_decode_error;
    public static String license_load_error_title;
    public static String license_import_error;
    public static String subscription_validation_error_title;
    public static String subscription_expired_message;
    public static String subscription_canceled_message;
    public static String subscription_invalid_message;
    public static String subscription_validation_error_message;
    public static String license_validation_failed_message;
    public static String license_validation_error_title;
    public static String license_validation_internal_error;
    public static String license_read_info_error_title;
    public static String license_read_service_error;
    public static String license_delete_title;
    public static String license_delete_error;
    public static String license_refresh_success_title;
    public static String license_refresh_success_message;
    public static String license_refresh_title;
    public static String license_refresh_error;
    public static String license_distributed_missing_message;
    public static String license_file_missing_message;
    public static String license_missing_message;
    public static String license_eap_title;
    public static String license_eap_join_error;
    public static String license_eap_validation_error;
    public static String license_save_title;
    public static String license_save_file_error;
    public static String license_get_info_error;
    public static String license_trial_read_error_title;
    public static String license_trial_read_error_message;
    public static String license_get_service_error;
    /**
     * Used with the next field in TechnicalSupportInfoHandler as the title and body of the error
     * box shown when no valid license exists.
     */
    public static String license_missing_title;
    public static String license_support_unavailable_message;
    /**
     * Title of the information box in TechnicalSupportInfoHandler shown when building the support
     * URL throws DBException. The box body is the exception message itself, not a bundle string.
     */
    public static String license_user_identity_missing_title;

    public static String dialog_area_button_import;
    public static String dialog_area_button_license_manager;
    public static String dialog_area_column_text_perpetual;
    public static String dialog_area_control_group_licenses;
    public static String dialog_area_control_group_license;
    public static String dialog_area_label_text_active_product;
    public static String dialog_area_label_text_end_time;
    public static String dialog_area_label_text_expire_time;
    public static String dialog_area_label_text_issue_time;
    public static String dialog_area_label_text_license_email;
    public static String dialog_area_label_text_license_id;
    public static String dialog_area_label_text_license_to;
    public static String dialog_area_label_text_license_type;
    /**
     * Template bound by LicenseUIUtils with the user count as its only argument, for example 5,
     * for any count above 1.
     */
    public static String dialog_area_label_text_multiuser;
    /**
     * Returned by LicenseUIUtils for EAP licenses and whenever no support end date can be
     * determined, including after a failed subscription lookup.
     */
    public static String dialog_area_label_text_not_applicable;
    public static String dialog_area_label_text_perpetual;
    public static String dialog_area_label_text_product;
    public static String dialog_area_label_text_renew_time;
    /**
     * Shown by LicenseUIUtils when the license's user count is 0 or 1.
     */
    public static String dialog_area_label_text_single_user;
    public static String dialog_area_label_text_support_period;
    /**
     * Template bound with a single argument: the support end date, already formatted with
     * LMUIConstants.DATE_FORMAT.
     */
    public static String dialog_area_label_text_until;
    public static String dialog_area_label_text_users;
    public static String dialog_area_table_column_email;
    public static String dialog_area_table_column_end_time;
    public static String dialog_area_table_column_issue_date;
    public static String dialog_area_table_column_issue_date_tip;
    public static String dialog_area_table_column_state;
    public static String dialog_area_table_column_subject;
    public static String dialog_area_table_column_type;
    public static String dialog_area_table_column_version;
    public static String dialog_area_title_text_license_information;
    public static String dialog_area_title_text_license_management;
    /**
     * Shown in place of a number for licenses that LMUtils reports as unlimited-user.
     */
    public static String dialog_area_type_unlimited;

    // trial dialog
    public static String dialog_trial_license_title;
    public static String dialog_trial_license_info;
    public static String dialog_trial_license_info_email;
    public static String dialog_trial_license_info_first_name;
    public static String dialog_trial_license_info_last_name;
    public static String dialog_trial_license_info_company_name;
    public static String dialog_trial_license_subscribe_to_newsletters;
    public static String dialog_trial_license_hint;
    public static String dialog_trial_license_error_form_title;
    public static String dialog_trial_license_error_form_message;
    public static String dialog_trial_license_error_form_empty_value;
    public static String dialog_trial_license_error_form_invalid_value;
    public static String dialog_trial_license_error_request_message;
    public static String dialog_trial_license_error_request_title;
    public static String dialog_trial_license_button_request;

    // renew dialog
    public static String dialog_renew_license_extend_license_title;
    public static String dialog_renew_license_extend_subscription_title;
    public static String dialog_renew_license_support_expiration_title;
    public static String dialog_renew_license_subscription_expiration_message;
    public static String dialog_renew_license_license_expiration_message;
    public static String dialog_renew_license_license_support_expiration_message;
    public static String dialog_renew_license_license_expiration_dont_show_label;
    public static String dialog_renew_license_license_expiration_dont_show_tooltip;
    public static String dialog_renew_license_license_expiration_agree;
    public static String dialog_renew_license_license_expiration_deny;

    public static String DBeaverEnterpriseUI_e_lm_internal_message;
    public static String DBeaverEnterpriseUI_e_lm_internal_title;
    public static String DBeaverEnterpriseUI_license_accepted_message;
    public static String DBeaverEnterpriseUI_license_accepted_title;
    public static String DBeaverEnterpriseUI_license_info_message;
    public static String DBeaverEnterpriseUI_license_info_title;
    public static String DBeaverEnterpriseUI_trial_requested_message;
    public static String DBeaverEnterpriseUI_trial_requested_title;

    // EAP Dialog
    public static String dialog_eap_agreement_title;
    public static String dialog_eap_agreement_body;
    public static String dialog_eap_agreement_body_confirm_label;
    public static String dialog_eap_agreement_body_confirm_non_commercial_use_check;
    public static String dialog_eap_agreement_body_confirm_usage_statistics_check;

    // Import license dialog
    public static String dialog_import_license_restart_title;
    public static String dialog_import_license_restart_message;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, LMUIMessages.class);
    }

    /**
     * The class carries only static fields filled by NLS, so the private constructor keeps it from
     * being instantiated.
     */
    private LMUIMessages() {
        // Prevents instantiation
    }
}
