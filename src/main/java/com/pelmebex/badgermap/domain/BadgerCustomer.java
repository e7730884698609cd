/*
 * A serializable customer record whose fields are mostly public and also reachable through
 * getter/setter pairs, so both routes read and write the same field. Most string fields start as
 * empty strings. The numbered custom fields from 3 to 30, account_owner and locations start as
 * null, so readers must check for null there. The constructors set only last_name and the section
 * flag, and every other field keeps its declared default.
 */
package com.pelmebex.badgermap.domain;

import java.io.Serializable;
import java.util.List;

public class BadgerCustomer implements Serializable {
    /**
     * Starts empty rather than null, so string calls on the id of a fresh instance do not throw.
     */
    public String id = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // region Properties

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns a primitive double, unlike custom_numeric2 and the later numbered numeric fields,
     * which are Strings; an unset value reads as 0.0.
     */
    public double getCustom_numeric() {
        return custom_numeric;
    }

    public void setCustom_numeric(double custom_numeric) {
        this.custom_numeric = custom_numeric;
    }

    public String getCustom_text() {
        return custom_text;
    }

    public void setCustom_text(String custom_text) {
        this.custom_text = custom_text;
    }

    public String getCustom_numeric2() {
        return custom_numeric2;
    }

    public void setCustom_numeric2(String custom_numeric2) {
        this.custom_numeric2 = custom_numeric2;
    }

    public String getCustom_text2() {
        return custom_text2;
    }

    public void setCustom_text2(String custom_text2) {
        this.custom_text2 = custom_text2;
    }


    // endregion
    public String name = "";

    public String first_name = "";
    public String last_name = "";

    /**
     * This field and each numbered custom field below have no initializer, so they stay null until
     * assigned, unlike the empty-string defaults elsewhere.
     */
    public String account_owner;
    public String custom_numeric3;
    public String custom_numeric4;
    public String custom_numeric5;
    public String custom_numeric6;
    public String custom_numeric7;
    public String custom_numeric8;
    public String custom_numeric9;
    public String custom_numeric10;
    public String custom_numeric11;
    public String custom_numeric12;
    public String custom_numeric13;
    public String custom_numeric14;
    public String custom_numeric15;
    public String custom_numeric16;
    public String custom_numeric17;
    public String custom_numeric18;
    public String custom_numeric19;
    public String custom_numeric20;
    public String custom_numeric21;
    public String custom_numeric22;
    public String custom_numeric23;
    public String custom_numeric24;
    public String custom_numeric25;
    public String custom_numeric26;
    public String custom_numeric27;
    public String custom_numeric28;
    public String custom_numeric29;
    public String custom_numeric30;

    public String custom_text3;
    public String custom_text4;
    public String custom_text5;
    public String custom_text6;
    public String custom_text7;
    public String custom_text8;
    public String custom_text9;
    public String custom_text10;
    public String custom_text11;
    public String custom_text12;
    public String custom_text13;
    public String custom_text14;
    public String custom_text15;
    public String custom_text16;
    public String custom_text17;
    public String custom_text18;
    public String custom_text19;
    public String custom_text20;
    public String custom_text21;
    public String custom_text22;
    public String custom_text23;
    public String custom_text24;
    public String custom_text25;
    public String custom_text26;
    public String custom_text27;
    public String custom_text28;
    public String custom_text29;
    public String custom_text30;

    /**
     * This is the class's only private field, so outside the class full_name can be read and
     * written only through getFull_name and setFull_name.
     */
    private String full_name = "";
    public String phone_number = "";
    public String email = "";
    public String custom_text = "";

    /**
     * A primitive double with no initializer, so it defaults to 0.0 and can never hold null.
     */
    public double custom_numeric;

    public String custom_numeric2 = "";

    public String custom_text2 = "";


    public String customer_id = "";
    public String notes = "";
    public String original_address = "";
    public String crm_id = "";
    /**
     * Starts false; no accessor is declared, so it is used only as a public field.
     */
    public boolean isUpdate = false;



    /**
     * Starts null rather than as an empty list, so getLocations returns null until setLocations or
     * a direct assignment sets it.
     */
    public List<BadgerLocation> locations = null;

    /**
     * The check-in date and day count are stored as strings, not parsed as dates or numbers.
     */
    public String last_checkin_date = "";
    public String days_since_last_checkin = "";

    public String getFollow_up_date() {
        return follow_up_date;
    }

    public void setFollow_up_date(String follow_up_date) {
        this.follow_up_date = follow_up_date;
    }

    public String follow_up_date = "";

    /**
     * The accessor keeps the field's spelling, so the bean property name is salutaion.
     */
    public String getSalutaion() {
        return salutaion;
    }

    public void setSalutaion(String salutaion) {
        this.salutaion = salutaion;
    }

    public String salutaion = "";

    /**
     * Starts false; no accessor is declared for it.
     */
    public boolean isSelectedForRoute = false;

    /**
     * Starts at 0 and is exposed both as a public field and through
     * getCheckedPosition/setCheckedPosition.
     */
    public int checkedPosition = 0;

    public int getCheckedPosition() {
        return checkedPosition;
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }


    public String getOriginal_address() {
        return original_address;
    }

    public void setOriginal_address(String original_address) {
        this.original_address = original_address;
    }

    public String getCrm_id() {
        return crm_id;
    }

    public void setCrm_id(String crm_id) {
        this.crm_id = crm_id;
    }


    /**
     * Leaves every field at its declared default.
     */
    public BadgerCustomer() {

    }


    /**
     * A public boolean with no initializer, so it starts false. Its accessors follow the boolean
     * bean pattern isSection()/setSection, which gives a property named section.
     */
    public boolean isSection;


    public boolean isSection() {
        return isSection;
    }

    public void setSection(boolean section) {
        isSection = section;
    }

    /**
     * Field initializers run before this body, so last_name is first set to an empty string and
     * then replaced by the argument, which may be null.
     */
    public BadgerCustomer(String last_name) {
        this.last_name = last_name;
    }

    /**
     * Builds an instance carrying the given section flag and last name, while all other fields
     * keep their defaults.
     */
    public BadgerCustomer(String last_name, boolean isSection) {
        this.isSection = isSection;
        this.last_name = last_name;
    }


    public List<BadgerLocation> getLocations() {
        return locations;
    }

    public void setLocations(List<BadgerLocation> locations) {
        this.locations = locations;
    }

    //region Location Related Properties


    public String getLast_checkin_date() {
        return last_checkin_date;
    }

    public void setLast_checkin_date(String last_checkin_date) {
        this.last_checkin_date = last_checkin_date;
    }

    public String getDays_since_last_checkin() {
        return days_since_last_checkin;
    }

    public void setDays_since_last_checkin(String days_since_last_checkin) {
        this.days_since_last_checkin = days_since_last_checkin;
    }

}
