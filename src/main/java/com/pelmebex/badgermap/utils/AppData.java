/*
 * Holds app-wide state in static fields, which every caller shares. The values live as long as the
 * class stays loaded. Screens write ids, flags, the current user, customers, routes, a name and a
 * coordinate pair through the setters and read them back through the getters. The accessors copy
 * nothing and check nothing, so they hand out and store the same objects. The class is a singleton
 * through getInstance and the private constructor, but the instance carries no fields of its own:
 * all data sits on the class, and getInstance only matters for resetting part of it.
 */
package com.pelmebex.badgermap.utils;

import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.Customer_Contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppData {

	/**
	 * Each is/set pair below reads or writes one static flag directly.
	 */
	public static boolean isNewRouteIdAdded() {
		return newRouteIdAdded;
	}

	public static void setNewRouteIdAdded(boolean newRouteIdAdded) {
		AppData.newRouteIdAdded = newRouteIdAdded;
	}

	public static boolean isNewCheckInAdded() {
		return NewCheckInAdded;
	}

	public static void setNewCheckInAdded(boolean newCheckInAdded) {
		NewCheckInAdded = newCheckInAdded;
	}

	public static boolean isAccountFromPlaceCreated() {
		return AccountFromPlaceCreated;
	}

	public static void setAccountFromPlaceCreated(boolean accountFromPlaceCreated) {
		AccountFromPlaceCreated = accountFromPlaceCreated;
	}

	public static boolean isCallFromLassoActivity() {
		return callFromLassoActivity;
	}

	public static void setCallFromLassoActivity(boolean callFromLassoActivity) {
		AppData.callFromLassoActivity = callFromLassoActivity;
	}

	/**
	 * These id strings stay null until a setter is called.
	 */
	public static String newlyCreatedId;

	public static String RouteCustomerId;

	public static String MapCustomerId;

	public static String AccountCustomerId;

	public static String AppointMentCustomerId;

	/**
	 * Flags with or without an initializer start as false.
	 */
	public static boolean callFromLassoActivity = false;

	public static boolean newRouteIdAdded;

	public static boolean NewCheckInAdded = false;

	public static boolean AccountFromPlaceCreated = false;

	public static String getAppointMentCustomerId() {
		return AppointMentCustomerId;
	}

	public static void setAppointMentCustomerId(String appointMentCustomerId) {
		AppointMentCustomerId = appointMentCustomerId;
	}

	public static String getAccountCustomerId() {
		return AccountCustomerId;
	}

	public static void setAccountCustomerId(String accountCustomerId) {
		AccountCustomerId = accountCustomerId;
	}

	public static String getNewlyCreatedId() {
		return newlyCreatedId;
	}

	public static void setNewlyCreatedId(String newlyCreatedId) {
		AppData.newlyCreatedId = newlyCreatedId;
	}

	public static String getRouteCustomerId() {
		return RouteCustomerId;
	}

	public static void setRouteCustomerId(String routeCustomerId) {
		RouteCustomerId = routeCustomerId;
	}

	public static String getMapCustomerId() {
		return MapCustomerId;
	}

	public static void setMapCustomerId(String mapCustomerId) {
		MapCustomerId = mapCustomerId;
	}

	/**
	 * Created eagerly, so getInstance finds it non-null unless setInstance(null) was called first.
	 */
	private static AppData instance = new AppData();
	/**
	 * These start as empty, non-null objects, so their getters return non-null until a setter
	 * stores null.
	 */
	public static BadgerUser user = new BadgerUser();
	public static BadgerCustomer customers = new BadgerCustomer();
	public static List<Customer_Contacts> customers_contacts = new ArrayList<>();
	public static List<BadgerCustomer> customersList = new ArrayList<>();
	public static List<BadgerRoute> badgerRoutes = new ArrayList<>();
	public static BadgerRoute badgerRoute = new BadgerRoute();

	public static boolean subUserIdChanged;
	public static boolean endLocationSet;
	public static boolean searchEditValue;
	public static boolean redoButtonTapped;
	public static boolean placeChanged;
	public static boolean centreOnMapfromMultipltAccounts;
	public static boolean detailsOpenedFromMultipleAccounts;

	/**
	 * A list of string-to-string maps; it starts empty and shares the same live-reference rules as
	 * the other lists.
	 */
	public static List<HashMap<String,String>> deleteNaearByPlaceList = new ArrayList<>();

	public static boolean isSubUserIdChanged() {
		return subUserIdChanged;
	}

	public static void setSubUserIdChanged(boolean subUserIdChanged) {
		AppData.subUserIdChanged = subUserIdChanged;
	}

	public static boolean isEndLocationSet() {
		return endLocationSet;
	}

	public static void setEndLocationSet(boolean endLocationSet) {
		AppData.endLocationSet = endLocationSet;
	}

	public static boolean isSearchEditValue() {
		return searchEditValue;
	}

	public static void setSearchEditValue(boolean searchEditValue) {
		AppData.searchEditValue = searchEditValue;
	}

	public static boolean isRedoButtonTapped() {
		return redoButtonTapped;
	}

	public static void setRedoButtonTapped(boolean redoButtonTapped) {
		AppData.redoButtonTapped = redoButtonTapped;
	}

	public static boolean isPlaceChanged() {
		return placeChanged;
	}

	public static void setPlaceChanged(boolean placeChanged) {
		AppData.placeChanged = placeChanged;
	}

	/**
	 * Returns the live list, so a caller that adds or removes items changes what every other
	 * caller sees.
	 */
	public static List<HashMap<String, String>> getDeleteNaearByPlaceList() {
		return deleteNaearByPlaceList;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show up here too.
	 */
	public static void setDeleteNaearByPlaceList(List<HashMap<String, String>> deleteNaearByPlaceList) {
		AppData.deleteNaearByPlaceList = deleteNaearByPlaceList;
	}


	public static boolean isCentreOnMapfromMultipltAccounts() {
		return centreOnMapfromMultipltAccounts;
	}

	public static void setCentreOnMapfromMultipltAccounts(boolean centreOnMapfromMultipltAccounts) {
		AppData.centreOnMapfromMultipltAccounts = centreOnMapfromMultipltAccounts;
	}


	public static List<Customer_Contacts> getCustomers_contacts() {
		return customers_contacts;
	}

	public static void setCustomers_contacts(List<Customer_Contacts> customers_contacts) {
		AppData.customers_contacts = customers_contacts;
	}

	public static String name;

	public static String getName() {
		return name;
	}

	public static void setName(String name) {
		AppData.name = name;
	}

	/**
	 * Both coordinates read 0.0 until they are set.
	 */
	public static double latitute;
	public static double longitude;

	public static double getLatitute() {
		return latitute;
	}

	public static void setLatitute(double latitute) {
		AppData.latitute = latitute;
	}

	public static void setLongitude(double longitude) {
		AppData.longitude = longitude;
	}

	public static double getLongitude() {
		return longitude;
	}

	public static BadgerRoute getBadgerRoute() {
		return badgerRoute;
	}

	public static void setBadgerRoute(BadgerRoute badgerRoute) {
		AppData.badgerRoute = badgerRoute;
	}

	/**
	 * Storing null here makes the next getInstance rebuild the instance and reset the route and
	 * customer data.
	 */
	public static void setInstance(AppData instance) {
		AppData.instance = instance;
	}

	/**
	 * Writes the same field as setCustomerClicked, and getcustomerClicked reads the same field as
	 * isCustomerClicked, so either pair can be used.
	 */
	public static void setcustomerClicked(boolean value)
	{
		customerClicked = value;
	}

	public static boolean getcustomerClicked()
	{
		return customerClicked;
	}



	public static void setDetailsOpenedFromMultipleAccounts(boolean details)
	{
		detailsOpenedFromMultipleAccounts = details;
	}

	public static boolean getDetailsOpenedFromMultipleAccounts()
	{
		return detailsOpenedFromMultipleAccounts;
	}

	public static BadgerUser getUser() {
		return user;
	}

	public static void setUser(BadgerUser user) {
		AppData.user = user;
	}

	public static BadgerCustomer getCustomers() {
		return customers;
	}

	public static void setCustomers(BadgerCustomer customers) {
		AppData.customers = customers;
	}

	public static List<BadgerCustomer> getCustomersList() {
		return customersList;
	}

	public static void setCustomersList(List<BadgerCustomer> customersList) {
		AppData.customersList = customersList;
	}

	public static List<BadgerRoute> getBadgerRoutes() {
		return badgerRoutes;
	}

	public static void setBadgerRoutes(List<BadgerRoute> badgerRoutes) {
		AppData.badgerRoutes = badgerRoutes;
	}

	/**
	 * Declared after the accessors that use it, which Java allows for static fields; it starts as
	 * false.
	 */
	public static boolean customerClicked;

	public static boolean isCustomerClicked() {
		return customerClicked;
	}

	public static void setCustomerClicked(boolean customerClicked) {
		AppData.customerClicked = customerClicked;
	}

	/**
	 * The reset branch runs only when instance is null, which after the eager initialization means
	 * setInstance(null) was called. It then swaps user, customers, customersList, badgerRoutes and
	 * badgerRoute for fresh empty objects, so earlier references held elsewhere no longer match.
	 * The ids, flags, contacts, nearby-place list, name and coordinates are left untouched.
	 */
	public static AppData getInstance() {
		if(instance == null)
		{
			instance = new AppData();
			user = new BadgerUser();
			customers = new BadgerCustomer();
			customersList = new ArrayList<>();
			badgerRoutes = new ArrayList<>();
			badgerRoute = new BadgerRoute();
		}
		return instance;
	}

	/**
	 * Private, so only this class can create an instance.
	 */
	private AppData(){}
}
