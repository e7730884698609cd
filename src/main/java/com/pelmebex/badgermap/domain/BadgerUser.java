/*
 * Carries one user's profile, CRM links, map start settings, permission flags and field
 * definitions as public fields. Each field also has a getter and setter, except CRMUser,
 * acct_fields, editableFieldLists and creatableFieldLists. Gson annotations tie firstName,
 * lastName and the three list fields to snake_case JSON keys. The other fields use their own names
 * as keys under Gson's default naming. Because a no-argument constructor exists, Gson can call it,
 * so declared defaults such as crm_type's single space hold until JSON supplies a value. The other
 * two constructors fill only the fields they name.
 */
package com.pelmebex.badgermap.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BadgerUser {

    public String salutaion;
    @Expose
    @SerializedName("first_name")
    public String firstName;
    @Expose
    @SerializedName("last_name")
    public String lastName;
    public String id;
    /**
     * Stays null, not an empty list, until set or deserialized; getDatafields hands back that null
     * as is, so callers must check before iterating.
     */
    public List<BadgerDataFields> datafields = null;
    public String manager;
    public String query;
    public Company company;
    public boolean is_hide_referral_ios_banner;
    public String referral_url;
    public String email;
    public boolean isSection;
    public String crm_add_contact_url_template;
    public String crm_web_home_url;
    /**
     * Starts as a single space rather than null or empty, so a length or isEmpty test on an
     * untouched user sees one character; setCrm_type or a JSON value replaces it.
     */
    public String crm_type = " " ;
    public String map_start;
    public boolean is_manager;
    public String default_appt_length;
    public String crm_base_url;
    public boolean is_user_can_edit_account_name_only;
    public String active_colorize;
    public String marker_icon;
    /**
     * Shares its element type with appointmentLogFields but is a separate list; it has no
     * accessor, so only direct field access or deserialization fills it, and it is null otherwise.
     */
    public List<ApptLogFieldContainer> acct_fields = null;
    public boolean has_data;
    public boolean completed;
    public String trial_days_left;
    public boolean is_user_can_delete_checkins;
    public String map_start_zoom;
    public boolean is_user_can_add_new_text_values;
    /**
     * Starts false and has no getter or setter, so only direct field access changes it.
     */
    public boolean CRMUser = false;
    /**
     * Held as text, unlike the boolean permission flags around it, so its getter and setter pass a
     * String and callers must compare it as a string.
     */
    public String is_user_can_edit;
    @SerializedName("crm_editable_fields_list")
    @Expose
    public List<String> editableFieldLists = null;
    @Expose
    @SerializedName("apptlog_fields")
    public List<ApptLogFieldContainer> appointmentLogFields = null;
    @SerializedName("crm_creatable_fields_list")
    @Expose
    public List<String> creatableFieldLists = null;

    public BadgerUser() {
    }

    /**
     * Sets only the three name fields; every other reference stays null and every boolean false.
     */
    public BadgerUser(String salutaion, String firstName, String lastName) {
        this.salutaion = salutaion;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Sets only firstName and isSection; lastName, salutaion and the rest keep their defaults.
     */
    public BadgerUser(String firstName, boolean isSection) {
        this.firstName = firstName;
        this.isSection = isSection;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<BadgerDataFields> getDatafields() {
        return datafields;
    }

    public void setDatafields(List<BadgerDataFields> datafields) {
        this.datafields = datafields;
    }

    public String getReferral_url() {
        return referral_url;
    }

    public void setReferral_url(String referral_url) {
        this.referral_url = referral_url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isSection() {
        return isSection;
    }

    public void setSection(boolean section) {
        isSection = section;
    }

    public String getSalutaion() {
        return salutaion;
    }

    public void setSalutaion(String salutaion) {
        this.salutaion = salutaion;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMap_start() {
        return map_start;
    }

    public void setMap_start(String map_start) {
        this.map_start = map_start;
    }

    public boolean isIs_hide_referral_ios_banner() {
        return is_hide_referral_ios_banner;
    }

    public void setIs_hide_referral_ios_banner(boolean is_hide_referral_ios_banner) {
        this.is_hide_referral_ios_banner = is_hide_referral_ios_banner;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getCrm_add_contact_url_template() {
        return crm_add_contact_url_template;
    }

    public void setCrm_add_contact_url_template(String crm_add_contact_url_template) {
        this.crm_add_contact_url_template = crm_add_contact_url_template;
    }

    public String getCrm_web_home_url() {
        return crm_web_home_url;
    }

    public void setCrm_web_home_url(String crm_web_home_url) {
        this.crm_web_home_url = crm_web_home_url;
    }

    public String getCrm_type() {
        return crm_type;
    }

    public void setCrm_type(String crm_type) {
        this.crm_type = crm_type;
    }

    public String getActive_colorize() {
        return active_colorize;
    }

    public void setActive_colorize(String active_colorize) {
        this.active_colorize = active_colorize;
    }

    public String getMarker_icon() {
        return marker_icon;
    }

    public void setMarker_icon(String marker_icon) {
        this.marker_icon = marker_icon;
    }

    public boolean isIs_user_can_edit_account_name_only() {
        return is_user_can_edit_account_name_only;
    }

    public void setIs_user_can_edit_account_name_only(boolean is_user_can_edit_account_name_only) {
        this.is_user_can_edit_account_name_only = is_user_can_edit_account_name_only;
    }

    public boolean isIs_user_can_delete_checkins() {
        return is_user_can_delete_checkins;
    }

    public void setIs_user_can_delete_checkins(boolean is_user_can_delete_checkins) {
        this.is_user_can_delete_checkins = is_user_can_delete_checkins;
    }

    public String getCrm_base_url() {
        return crm_base_url;
    }

    public void setCrm_base_url(String crm_base_url) {
        this.crm_base_url = crm_base_url;
    }

    public String getIs_user_can_edit() {
        return is_user_can_edit;
    }

    public void setIs_user_can_edit(String is_user_can_edit) {
        this.is_user_can_edit = is_user_can_edit;
    }

    public String getMap_start_zoom() {
        return map_start_zoom;
    }

    public void setMap_start_zoom(String map_start_zoom) {
        this.map_start_zoom = map_start_zoom;
    }

    public boolean isIs_user_can_add_new_text_values() {
        return is_user_can_add_new_text_values;
    }

    public void setIs_user_can_add_new_text_values(boolean is_user_can_add_new_text_values) {
        this.is_user_can_add_new_text_values = is_user_can_add_new_text_values;
    }

    public String getDefault_appt_length() {
        return default_appt_length;
    }

    public void setDefault_appt_length(String default_appt_length) {
        this.default_appt_length = default_appt_length;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isIs_manager() {
        return is_manager;
    }

    public void setIs_manager(boolean is_manager) {
        this.is_manager = is_manager;
    }

    public List<ApptLogFieldContainer> getAppointmentLogFields() {
        return appointmentLogFields;
    }

    public void setAppointmentLogFields(List<ApptLogFieldContainer> appointmentLogFields) {
        this.appointmentLogFields = appointmentLogFields;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTrial_days_left() {
        return trial_days_left;
    }

    public void setTrial_days_left(String trial_days_left) {
        this.trial_days_left = trial_days_left;
    }

    public boolean isHas_data() {
        return has_data;
    }

    public void setHas_data(boolean has_data) {
        this.has_data = has_data;
    }
}
