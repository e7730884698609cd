// Stand-in for the app's backend server (sign-up, login, /api/2/ and map tiles), kept in memory; used by StubServer.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * A stand-in for the app's backend (/osignup/, /api/2/..., map tiles): users with their companies,
 * teams, data fields, permissions and trial; customers with locations and contacts; appointments;
 * leads; routes; and the places that the Google stand-in searches. Everything is kept in memory
 * and every answer is built from it. Requests under /api/2/ other than login need
 * "Authorization: Token <token>".
 */
class Backend {

    /** Days of trial from the sign-up date. The trial cannot be extended and there is no paid state. */
    static final int TRIAL_DAYS = 14;
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    final String base;
    private final AtomicInteger ids = new AtomicInteger(100);
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    final List<Customer> customers = new ArrayList<>();
    private final List<Appointment> appointments = new ArrayList<>();
    private final List<Lead> leads = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    final List<Place> places = new ArrayList<>();

    static final class User {
        final String id;
        final String email, password, firstName, lastName;
        final JsonObject company;
        final User manager;
        final LocalDate joined = LocalDate.now();

        User(String id, String email, String password, String firstName, String lastName, JsonObject company, User manager) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.company = company;
            this.manager = manager;
        }

        String name() {
            String name = (firstName + " " + lastName).trim();
            return name.isEmpty() ? email : name;
        }
    }

    static final class Customer {
        final int id;
        User owner;
        final JsonObject fields = new JsonObject();
        final List<Location> locations = new ArrayList<>();
        final JsonArray contacts = new JsonArray();

        Customer(int id, User owner) {
            this.id = id;
            this.owner = owner;
        }

        String name() {
            return fields.has("last_name") ? fields.get("last_name").getAsString() : "";
        }
    }

    static final class Location {
        final int id;
        final Customer customer;
        double lat, lng;
        String address;

        Location(int id, Customer customer, double lat, double lng, String address) {
            this.id = id;
            this.customer = customer;
            this.lat = lat;
            this.lng = lng;
            this.address = address;
        }
    }

    /** A place Google's nearby search and place details find; hours are opening and closing hours, Sunday closed. */
    static final class Place {
        final String id, name, vicinity, phone, kinds;
        final double lat, lng;
        final int opens, closes;

        Place(String id, String name, String vicinity, String phone, String kinds, double lat, double lng, int opens, int closes) {
            this.id = id;
            this.name = name;
            this.vicinity = vicinity;
            this.phone = phone;
            this.kinds = kinds;
            this.lat = lat;
            this.lng = lng;
            this.opens = opens;
            this.closes = closes;
        }
    }

    private static final class Appointment {
        final int id;
        final Customer customer;
        final User user;
        final LocalDateTime time = LocalDateTime.now().withNano(0);
        final JsonObject json;

        Appointment(int id, Customer customer, User user, JsonObject json) {
            this.id = id;
            this.customer = customer;
            this.user = user;
            this.json = json;
        }
    }

    private static final class Lead {
        final int id;
        final User user;
        final String query;

        Lead(int id, User user, String query) {
            this.id = id;
            this.user = user;
            this.query = query;
        }
    }

    private static final class Route {
        final int id;
        User owner;
        JsonObject json = new JsonObject();

        Route(int id, User owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    Backend(String base) {
        this.base = base;
        // Businesses for the place search, around Madison, WI.
        String[][] seed = {
                {"Badger Coffee House", "120 State St, Madison", "(608) 555-0110", "coffee cafe", "43.0747", "-89.3880", "7", "18"},
                {"Capitol Square Cafe", "2 E Main St, Madison", "(608) 555-0121", "coffee cafe restaurant", "43.0744", "-89.3829", "8", "16"},
                {"Lakeview Hardware", "1602 N Sherman Ave, Madison", "(608) 555-0132", "hardware store", "43.1114", "-89.3676", "8", "19"},
                {"Isthmus Dental Care", "805 Williamson St, Madison", "(608) 555-0143", "dentist health", "43.0783", "-89.3724", "9", "17"},
                {"University Avenue Bank", "1401 University Ave, Madison", "(608) 555-0154", "bank finance", "43.0732", "-89.4091", "9", "17"},
                {"Monona Terrace Grill", "1 John Nolen Dr, Madison", "(608) 555-0165", "restaurant", "43.0712", "-89.3805", "11", "22"},
                {"Hilldale Coffee Roasters", "702 N Midvale Blvd, Madison", "(608) 555-0176", "coffee cafe", "43.0722", "-89.4515", "6", "15"},
                {"East Side Auto Repair", "3301 E Washington Ave, Madison", "(608) 555-0187", "car repair store", "43.1038", "-89.3412", "7", "17"},
        };
        for (String[] p : seed) {
            places.add(new Place("place-" + (places.size() + 1), p[0], p[1], p[2], p[3], Double.parseDouble(p[4]),
                    Double.parseDouble(p[5]), Integer.parseInt(p[6]), Integer.parseInt(p[7])));
        }
    }

    synchronized Reply handle(Call call) {
        String[] parts = call.path.substring(1).split("/");
        if (call.path.equals("/osignup")) return signUp(call);
        if (parts.length == 3 && call.path.matches("/\\d+/\\d+/\\d+")) return tile(call, parts);
        if (!call.path.startsWith("/api/2/") || parts.length < 3) return null;
        if (call.path.equals("/api/2/login")) return login(call);
        String auth = call.authorization == null ? "" : call.authorization.replaceFirst("^(Token|Bearer|JWT) ", "");
        User user = tokens.get(auth);
        if (user == null) return Reply.json(401, detail("Authentication credentials were not provided."));
        String id = parts.length > 3 ? parts[3] : null;
        String key = call.method + " " + parts[2] + (id == null ? "" : id.matches("\\d+") ? "/{id}" : "/" + id);
        switch (key) {
            case "GET profiles": return Reply.json(200, profile(user));
            case "POST profiles/complete": return errors(400, "Your trial cannot be extended.");
            case "GET permissions": return Reply.json(200, permissions(user));
            case "GET referrals": return Reply.json(200, object("referral_url", base + "/r/" + user.id));
            case "GET customers": return listCustomers(user, call);
            case "POST customers": return createCustomer(user, call);
            case "GET customers/search": return searchCustomers(user, call.param("q", ""));
            case "GET customers/{id}": return withCustomer(user, id, c -> Reply.json(200, customerJson(c)));
            case "PATCH customers/{id}": return withCustomer(user, id, c -> updateCustomer(user, c, call));
            case "DELETE customers/{id}": return withCustomer(user, id, this::deleteCustomer);
            case "PATCH locations/{id}": return updateLocation(user, id, call);
            case "GET locations/point": return point(user, call);
            case "GET locations/bound": return bound(user, call);
            case "POST locations/lasso": return lasso(user, call);
            case "GET contacts": return withCustomer(user, call.param("customer_id", ""), c -> Reply.json(200, c.contacts));
            case "GET appointments": return listAppointments(user, call.param("customer_id", ""));
            case "POST appointments": return createAppointment(user, call);
            case "DELETE appointments/{id}": return deleteAppointment(user, id);
            case "GET leads": return listLeads(user);
            case "POST leads": return createLead(user, call.param("query", "").trim());
            case "DELETE leads/{id}": return deleteLead(user, id);
            case "GET routes": return listRoutes(user, call);
            case "POST routes": return saveRoute(user, call, null);
            case "GET routes/times": return routeTimes(call.param("start", ""), call.param("waypointtimes", ""));
            case "GET routes/{id}": return withRoute(user, id, r -> Reply.json(200, r.json));
            case "PATCH routes/{id}": return withRoute(user, id, r -> saveRoute(user, call, r));
            case "DELETE routes/{id}": return withRoute(user, id, r -> {
                routes.remove(r);
                return Reply.json(200, new JsonObject());
            });
            default: return null;
        }
    }

    // ---- users, sign-up, login, profile ----

    /**
     * Creates a user and a company named by the "company" field. The optional field "manager"
     * (an existing user's e-mail) puts the new user in that manager's company and team instead.
     */
    private Reply signUp(Call call) {
        String email = call.param("email", "").trim();
        String password = call.param("password1", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return errors(400, "Enter a valid email address.");
        if (password.length() < 7) return errors(400, "The password must be at least 7 characters long.");
        if (userByEmail(email) != null) return errors(400, "A user with that email address already exists.");
        User manager = call.param("manager") != null ? userByEmail(call.param("manager")) : null;
        JsonObject company = manager != null ? manager.company : new JsonObject();
        if (manager == null) {
            String name = call.param("company", email).trim();
            company.addProperty("id", ids.incrementAndGet());
            company.addProperty("name", name);
            company.addProperty("short_name", name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
        }
        User user = new User(String.valueOf(ids.incrementAndGet()), email, password, call.param("first_name", "").trim(),
                call.param("last_name", "").trim(), company, manager);
        users.add(user);
        JsonObject reply = object("id", user.id);
        reply.addProperty("email", email);
        reply.add("company", company);
        return Reply.json(200, reply);
    }

    private Reply login(Call call) {
        User user = userByEmail(call.param("username", "").trim());
        if (user == null || !user.password.equals(call.param("password", ""))) {
            JsonObject reply = new JsonObject();
            reply.add("non_field_errors", array(new JsonPrimitive("Unable to log in with provided credentials.")));
            return Reply.json(400, reply);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JsonObject reply = object("token", token);
        reply.addProperty("user_id", user.id);
        return Reply.json(200, reply);
    }

    private User userByEmail(String email) {
        return users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    /** The user and the members of the team they manage. */
    private List<User> team(User user) {
        List<User> team = new ArrayList<>();
        for (User u : users) {
            if (u == user || u.manager == user) team.add(u);
        }
        return team;
    }

    private User teamMember(User user, String idOrName) {
        return team(user).stream().filter(u -> u.id.equals(idOrName) || u.name().equalsIgnoreCase(idOrName)).findFirst().orElse(null);
    }

    private JsonObject profile(User user) {
        List<Customer> visible = visible(user);
        JsonObject p = object("id", user.id);
        p.addProperty("first_name", user.firstName);
        p.addProperty("last_name", user.lastName);
        p.addProperty("email", user.email);
        p.add("company", user.company);
        p.addProperty("is_manager", team(user).size() > 1);
        p.addProperty("manager", user.manager != null ? user.manager.name() : "");
        p.addProperty("crm_type", "");
        Location first = visible.isEmpty() || visible.get(0).locations.isEmpty() ? null : visible.get(0).locations.get(0);
        p.addProperty("map_start", first == null ? "" : "POINT (" + first.lng + " " + first.lat + ")");
        p.addProperty("map_start_zoom", first == null ? "" : "12");
        long used = ChronoUnit.DAYS.between(user.joined, LocalDate.now());
        p.addProperty("trial_days_left", String.valueOf(Math.max(0, TRIAL_DAYS - used)));
        p.addProperty("completed", false);
        p.addProperty("default_appt_length", "30");
        p.addProperty("is_user_can_edit", "True");
        p.addProperty("is_user_can_edit_account_name_only", false);
        p.addProperty("is_user_can_delete_checkins", true);
        p.addProperty("is_user_can_add_new_text_values", true);
        p.addProperty("is_hide_referral_ios_banner", false);
        p.addProperty("has_data", !visible.isEmpty());
        for (String key : new String[]{"active_colorize", "marker_icon", "crm_base_url", "crm_web_home_url", "crm_add_contact_url_template"}) {
            p.addProperty(key, "");
        }
        p.addProperty("referral_url", base + "/r/" + user.id);
        p.add("datafields", dataFields(user, visible));
        for (String key : new String[]{"apptlog_fields", "acct_fields", "crm_editable_fields_list", "crm_creatable_fields_list"}) {
            p.add(key, new JsonArray());
        }
        return p;
    }

    /**
     * The company's data fields, built from the customers the user sees: the reps of the team,
     * an account type (ct2, custom_text2), the annual revenue (cn2, custom_numeric2) with its range,
     * and the follow-up date (dufu, follow_up_date).
     */
    private JsonArray dataFields(User user, List<Customer> visible) {
        JsonArray fields = new JsonArray();
        JsonObject reps = dataField("account_owner", "Rep Names", "text", 1, !visible.isEmpty());
        for (User u : team(user)) reps.getAsJsonArray("values").add(value(u.id, u.name()));
        fields.add(reps);

        Set<String> types = new LinkedHashSet<>(List.of("Prospect", "Customer", "Partner"));
        List<Double> revenues = new ArrayList<>();
        boolean hasType = false, hasFollowUp = false;
        for (Customer c : visible) {
            String type = text(c.fields, "custom_text2");
            if (!type.isEmpty()) {
                types.add(type);
                hasType = true;
            }
            if (c.fields.has("custom_numeric2")) revenues.add(c.fields.get("custom_numeric2").getAsDouble());
            hasFollowUp |= !text(c.fields, "follow_up_date").isEmpty();
        }
        JsonObject type = dataField("ct2", "Account Type", "text", 2, hasType);
        for (String t : types) type.getAsJsonArray("values").add(value(t, t));
        fields.add(type);

        JsonObject revenue = dataField("cn2", "Annual Revenue", "numeric", 3, !revenues.isEmpty());
        String min = number(revenues.stream().min(Double::compare).orElse(0.0));
        String max = number(revenues.stream().max(Double::compare).orElse(0.0));
        revenue.addProperty("min", min);
        revenue.addProperty("max", max);
        revenue.addProperty("rawmin", min);
        revenue.addProperty("rawmax", max);
        fields.add(revenue);

        JsonObject followUp = dataField("dufu", "Follow Up Date", "date", 4, hasFollowUp);
        followUp.addProperty("filterable", false);
        fields.add(followUp);
        return fields;
    }

    private static JsonObject dataField(String name, String label, String type, int position, boolean hasData) {
        JsonObject field = object("name", name);
        field.addProperty("label", label);
        field.addProperty("type", type);
        field.addProperty("position", position);
        field.addProperty("has_data", hasData);
        field.addProperty("filterable", true);
        field.addProperty("value", "");
        field.add("values", new JsonArray());
        return field;
    }

    private static JsonObject value(String value, String text) {
        JsonObject v = object("value", value);
        v.addProperty("text", text);
        return v;
    }

    /**
     * {"account": {create, edit, delete}, "fields": {field name: {view, create, edit}}}: every
     * user may create, edit and delete accounts and fill every field; only a manager may set the
     * account owner.
     */
    private JsonObject permissions(User user) {
        boolean manager = team(user).size() > 1;
        JsonObject account = new JsonObject();
        for (String action : new String[]{"create", "edit", "delete"}) account.addProperty(action, true);
        JsonObject fields = new JsonObject();
        List<String> names = new ArrayList<>(List.of("last_name", "phone_number", "email", "address"));
        for (JsonElement field : dataFields(user, visible(user))) names.add(field.getAsJsonObject().get("name").getAsString());
        for (String name : names) {
            boolean allowed = !name.equals("account_owner") || manager;
            JsonObject rights = object("view", true);
            rights.addProperty("create", allowed);
            rights.addProperty("edit", allowed);
            fields.add(name, rights);
        }
        JsonObject reply = new JsonObject();
        reply.add("account", account);
        reply.add("fields", fields);
        return reply;
    }

    // ---- customers and locations ----

    /** Customers owned by the user or by a member of the team they manage. */
    private List<Customer> visible(User user) {
        List<User> team = team(user);
        List<Customer> list = new ArrayList<>();
        for (Customer c : customers) {
            if (team.contains(c.owner)) list.add(c);
        }
        list.sort(Comparator.comparing(c -> c.name().toLowerCase(Locale.ROOT)));
        return list;
    }

    private Reply withCustomer(User user, String id, java.util.function.Function<Customer, Reply> action) {
        for (Customer c : visible(user)) {
            if (String.valueOf(c.id).equals(id)) return action.apply(c);
        }
        return Reply.json(404, detail("Not found."));
    }

    /** The user's own customers, or with rn those of that member of their team. */
    private Reply listCustomers(User user, Call call) {
        String rn = call.param("rn");
        User owner = rn != null && teamMember(user, rn) != null ? teamMember(user, rn) : user;
        JsonArray list = new JsonArray();
        for (Customer c : visible(user)) {
            if (c.owner == owner) list.add(customerJson(c));
        }
        return Reply.json(200, list);
    }

    private Reply searchCustomers(User user, String q) {
        String needle = q.trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (Customer c : visible(user)) {
            String haystack = (c.name() + " " + text(c.fields, "full_name") + " " + text(c.fields, "original_address")).toLowerCase(Locale.ROOT);
            if (haystack.contains(needle)) list.add(customerJson(c));
        }
        return Reply.json(200, list);
    }

    private Reply createCustomer(User user, Call call) {
        String name = call.param("last_name", "").trim();
        String address = call.param("address", "").trim();
        if (name.isEmpty()) return errors(400, "Account name is required.");
        if (address.isEmpty()) return errors(400, "Address is required.");
        double[] point = coordinates(call.param("lat", ""), call.param("lng", ""));
        if (point == null) point = geocode(address);
        if (point == null) return errors(400, "Could not geocode address: " + address);
        User owner = user;
        if ("2".equals(call.param("origin")) && teamMember(user, call.param("account_owner", "")) != null) {
            owner = teamMember(user, call.param("account_owner", ""));
        }
        Customer c = new Customer(ids.incrementAndGet(), owner);
        writeFields(c, call);
        c.fields.addProperty("original_address", address);
        c.locations.add(new Location(ids.incrementAndGet(), c, point[0], point[1], address));
        customers.add(c);
        JsonObject reply = new JsonObject();
        reply.add("customer", customerJson(c));
        return Reply.json(200, reply);
    }

    private Reply updateCustomer(User user, Customer c, Call call) {
        if (call.form.containsKey("last_name") && call.param("last_name").trim().isEmpty()) {
            return errors(400, "Account name is required.");
        }
        writeFields(c, call);
        String owner = call.param("account_owner");
        if (owner != null && teamMember(user, owner) != null) c.owner = teamMember(user, owner);
        return Reply.json(200, customerJson(c));
    }

    /** Stores the sent fields of a customer; numbers for custom_numeric*, follow_up_date as yyyy-MM-dd. */
    private static void writeFields(Customer c, Call call) {
        for (Map.Entry<String, String> entry : call.form.entrySet()) {
            String key = entry.getKey(), value = entry.getValue().trim();
            if (List.of("lat", "lng", "address", "origin", "account_owner", "full_address_information", "id").contains(key)) continue;
            if (key.startsWith("custom_numeric")) {
                try {
                    double number = Double.parseDouble(value.replace(",", ""));
                    c.fields.addProperty(key, number == Math.rint(number) ? (Number) (long) number : number);
                } catch (NumberFormatException e) {
                    c.fields.remove(key);
                }
            } else if (key.equals("follow_up_date") && value.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
                String[] mdy = value.split("/");
                c.fields.addProperty(key, LocalDate.of(Integer.parseInt(mdy[2]), Integer.parseInt(mdy[0]), Integer.parseInt(mdy[1])).toString());
            } else {
                c.fields.addProperty(key, value);
            }
        }
    }

    private Reply deleteCustomer(Customer c) {
        customers.remove(c);
        appointments.removeIf(a -> a.customer == c);
        return Reply.json(200, new JsonObject());
    }

    private Reply updateLocation(User user, String id, Call call) {
        for (Customer c : visible(user)) {
            for (Location l : c.locations) {
                if (!String.valueOf(l.id).equals(id)) continue;
                String address = call.param("address", l.address).trim();
                double[] point = coordinates(call.param("lat", ""), call.param("lng", ""));
                if (point == null && !address.equals(l.address)) point = geocode(address);
                if (point == null && !address.equals(l.address)) return errors(400, "Could not geocode address: " + address);
                if (point != null) {
                    l.lat = point[0];
                    l.lng = point[1];
                }
                l.address = address;
                if (c.locations.get(0) == l) c.fields.addProperty("original_address", address);
                return Reply.json(200, locationJson(l));
            }
        }
        return Reply.json(404, detail("Not found."));
    }

    JsonObject customerJson(Customer c) {
        JsonObject o = c.fields.deepCopy();
        o.addProperty("id", c.id);
        o.addProperty("last_name", c.name());
        if (text(o, "full_name").isEmpty()) o.addProperty("full_name", c.name());
        if (text(o, "name").isEmpty()) o.addProperty("name", c.name());
        o.addProperty("account_owner", c.owner.name());
        LocalDate last = lastCheckIn(c);
        o.add("last_checkin_date", last == null ? JsonNull.INSTANCE : new JsonPrimitive(last.toString()));
        o.add("days_since_last_checkin", last == null ? JsonNull.INSTANCE : new JsonPrimitive(ChronoUnit.DAYS.between(last, LocalDate.now())));
        JsonArray locations = new JsonArray();
        for (Location l : c.locations) locations.add(locationJson(l));
        o.add("locations", locations);
        return o;
    }

    private static JsonObject locationJson(Location l) {
        JsonObject o = object("id", String.valueOf(l.id));
        o.addProperty("lat", l.lat);
        o.addProperty("lng", l.lng);
        o.addProperty("address", l.address);
        return o;
    }

    /** A location as the bound and lasso answers give it, with "long" for the longitude. */
    private static JsonObject locationAccountJson(Location l) {
        JsonObject o = object("id", String.valueOf(l.id));
        o.addProperty("name", l.customer.name());
        o.addProperty("distance", "");
        o.addProperty("address_line_1", l.address);
        o.addProperty("city", "");
        o.addProperty("zipcode", "");
        o.addProperty("state", "");
        o.addProperty("lat", l.lat);
        o.addProperty("long", l.lng);
        JsonObject customer = object("id", l.customer.id);
        customer.addProperty("full_name", l.customer.name());
        o.add("customers", array(customer));
        return o;
    }

    /**
     * The customers at the location nearest to the point, within the tap radius of zoom sc (any
     * distance for sc 0); 404 when there is none.
     */
    private Reply point(User user, Call call) {
        double[] at = coordinates(call.param("lat", ""), call.param("lng", ""));
        if (at == null) return errors(400, "lat and lng are required.");
        int sc = (int) Double.parseDouble(call.param("sc", "0"));
        double best = sc <= 0 ? Double.MAX_VALUE : 800 * Math.pow(2, 21 - sc) * 0.0027;
        Location nearest = null;
        for (Customer c : visible(user)) {
            for (Location l : c.locations) {
                double d = Google.distance(at[0], at[1], l.lat, l.lng);
                if (d <= best) {
                    best = d;
                    nearest = l;
                }
            }
        }
        if (nearest == null) return Reply.json(404, detail("Not found."));
        JsonArray here = new JsonArray();
        LocalDate last = null;
        for (Customer c : visible(user)) {
            for (Location l : c.locations) {
                if (Math.abs(l.lat - nearest.lat) < 1e-7 && Math.abs(l.lng - nearest.lng) < 1e-7) {
                    here.add(customerJson(c));
                    LocalDate checkIn = lastCheckIn(c);
                    if (checkIn != null && (last == null || checkIn.isAfter(last))) last = checkIn;
                    break;
                }
            }
        }
        JsonObject reply = object("last_checkin_date", last == null ? "" : last.toString());
        reply.add("locations", locationJson(nearest));
        reply.add("customers", here);
        return Reply.json(200, reply);
    }

    private Reply bound(User user, Call call) {
        double[] ne = coordinates(call.param("ne", ",").split(",", 2));
        double[] sw = coordinates(call.param("sw", ",").split(",", 2));
        if (ne == null || sw == null) return errors(400, "ne and sw are required.");
        JsonArray list = new JsonArray();
        for (Customer c : visible(user)) {
            for (Location l : c.locations) {
                boolean inLng = sw[1] <= ne[1] ? l.lng >= sw[1] && l.lng <= ne[1] : l.lng >= sw[1] || l.lng <= ne[1];
                if (l.lat >= sw[0] && l.lat <= ne[0] && inLng) list.add(locationAccountJson(l));
            }
        }
        JsonObject reply = object("status", "ok");
        reply.add("locations", list);
        return Reply.json(200, reply);
    }

    /** The locations inside the polygon sent as "vertices" ([{"lat":..,"lng":..},..]). */
    private Reply lasso(User user, Call call) {
        JsonElement vertices = JsonParser.parseString(call.param("vertices", "[]"));
        List<double[]> polygon = new ArrayList<>();
        for (JsonElement v : vertices.getAsJsonArray()) {
            polygon.add(new double[]{v.getAsJsonObject().get("lat").getAsDouble(), v.getAsJsonObject().get("lng").getAsDouble()});
        }
        JsonArray list = new JsonArray();
        for (Customer c : visible(user)) {
            if (!passesFilters(c, call)) continue;
            for (Location l : c.locations) {
                boolean inside = false;
                for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                    double[] a = polygon.get(i), b = polygon.get(j);
                    if ((a[0] > l.lat) != (b[0] > l.lat) && l.lng < (b[1] - a[1]) * (l.lat - a[0]) / (b[0] - a[0]) + a[1]) {
                        inside = !inside;
                    }
                }
                if (inside) list.add(locationAccountJson(l));
            }
        }
        return Reply.json(200, list);
    }

    /**
     * Coordinates of an address: "lat, lng" text, or the address or name of a stored customer
     * location or place; null when unknown.
     */
    double[] geocode(String address) {
        String[] parts = address.split(",");
        if (parts.length == 2) {
            double[] point = coordinates(parts);
            if (point != null) return point;
        }
        for (Customer c : customers) {
            for (Location l : c.locations) {
                if (l.address.equalsIgnoreCase(address.trim())) return new double[]{l.lat, l.lng};
            }
        }
        for (Place p : places) {
            if (p.vicinity.equalsIgnoreCase(address.trim()) || p.name.equalsIgnoreCase(address.trim())) return new double[]{p.lat, p.lng};
        }
        return null;
    }

    /**
     * Whether the customer passes the map filters of the query, as the app builds them:
     * name__in=v1|v2 (the values kept, BlankX standing for an empty one) and name__gte /
     * name__lte (a numeric range). Names are the data fields' short names: ct2 is custom_text2,
     * cn2 custom_numeric2, dufu follow_up_date, account_owner the owner's id.
     */
    private static boolean passesFilters(Customer c, Call call) {
        for (Map.Entry<String, String> filter : call.query.entrySet()) {
            int split = filter.getKey().lastIndexOf("__");
            if (split < 0) continue;
            String value = fieldValue(c, filter.getKey().substring(0, split));
            switch (filter.getKey().substring(split + 2)) {
                case "in":
                    if (!List.of(filter.getValue().split("\\|", -1)).contains(value.isEmpty() ? "BlankX" : value)) return false;
                    break;
                case "gte":
                    if (value.isEmpty() || number(value) < number(filter.getValue())) return false;
                    break;
                case "lte":
                    if (value.isEmpty() || number(value) > number(filter.getValue())) return false;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private static String fieldValue(Customer c, String name) {
        if (name.equals("account_owner")) return c.owner.id;
        if (name.equals("dufu")) return text(c.fields, "follow_up_date");
        if (name.matches("c[tn]\\d*")) {
            String number = name.substring(2);
            return text(c.fields, (name.charAt(1) == 't' ? "custom_text" : "custom_numeric") + (number.equals("1") ? "" : number));
        }
        return text(c.fields, name);
    }

    // ---- appointments, leads ----

    private LocalDate lastCheckIn(Customer c) {
        LocalDate last = null;
        for (Appointment a : appointments) {
            if (a.customer == c && (last == null || a.time.toLocalDate().isAfter(last))) last = a.time.toLocalDate();
        }
        return last;
    }

    /** A check-in; "customer" may be empty (a place stop of a route). */
    private Reply createAppointment(User user, Call call) {
        String customerId = call.param("customer", "").trim();
        Customer customer = null;
        if (!customerId.isEmpty()) {
            for (Customer c : visible(user)) {
                if (String.valueOf(c.id).equals(customerId)) customer = c;
            }
            if (customer == null) return errors(400, "Account " + customerId + " does not exist.");
        }
        JsonObject extra;
        try {
            extra = JsonParser.parseString(call.param("extra_fields", "{}")).getAsJsonObject();
        } catch (Exception e) {
            extra = new JsonObject();
        }
        int id = ids.incrementAndGet();
        JsonObject json = object("id", id);
        Appointment appointment = new Appointment(id, customer, user, json);
        json.addProperty("crm_id", "");
        json.addProperty("customer", customerId);
        json.addProperty("log_datetime", appointment.time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        json.addProperty("type", call.param("type", ""));
        json.addProperty("comments", call.param("comments", ""));
        json.addProperty("created_by", user.name());
        json.add("extra_fields", extra);
        json.addProperty("lat", call.param("lat", ""));
        json.addProperty("lng", call.param("lng", ""));
        appointments.add(appointment);
        return Reply.json(200, json);
    }

    private Reply listAppointments(User user, String customerId) {
        return withCustomer(user, customerId, c -> {
            JsonArray list = new JsonArray();
            for (int i = appointments.size() - 1; i >= 0; i--) {
                if (appointments.get(i).customer == c) list.add(appointments.get(i).json);
            }
            return Reply.json(200, list);
        });
    }

    private Reply deleteAppointment(User user, String id) {
        List<Customer> visible = visible(user);
        boolean removed = appointments.removeIf(a -> String.valueOf(a.id).equals(id)
                && (a.user == user || a.customer != null && visible.contains(a.customer)));
        return removed ? Reply.json(200, new JsonObject()) : Reply.json(404, detail("Not found."));
    }

    private Reply listLeads(User user) {
        JsonArray list = new JsonArray();
        for (Lead lead : leads) {
            if (lead.user == user) list.add(leadJson(lead));
        }
        return Reply.json(200, list);
    }

    private Reply createLead(User user, String query) {
        if (query.isEmpty()) return errors(400, "A search term is required.");
        Lead lead = new Lead(ids.incrementAndGet(), user, query);
        leads.add(lead);
        return Reply.json(200, leadJson(lead));
    }

    private Reply deleteLead(User user, String id) {
        boolean removed = leads.removeIf(l -> l.user == user && String.valueOf(l.id).equals(id));
        return removed ? Reply.json(200, new JsonObject()) : Reply.json(404, detail("Not found."));
    }

    private static JsonObject leadJson(Lead lead) {
        JsonObject o = object("id", lead.id);
        o.addProperty("query", lead.query);
        return o;
    }

    // ---- routes ----

    private Reply withRoute(User user, String id, java.util.function.Function<Route, Reply> action) {
        List<User> team = team(user);
        for (Route r : routes) {
            if (String.valueOf(r.id).equals(id) && team.contains(r.owner)) return action.apply(r);
        }
        return Reply.json(404, detail("Not found."));
    }

    /** The routes of the user, or with route_owner_id those of that member of their team, newest first. */
    private Reply listRoutes(User user, Call call) {
        String ownerId = call.param("route_owner_id", "");
        User owner = teamMember(user, ownerId) != null ? teamMember(user, ownerId) : user;
        JsonArray list = new JsonArray();
        for (int i = routes.size() - 1; i >= 0; i--) {
            if (routes.get(i).owner == owner) list.add(routes.get(i).json);
        }
        return Reply.json(200, list);
    }

    /**
     * Saves a route sent as form fields (name, route_date, start_time, start_address,
     * destination_address, and waypoints as a JSON array). POST creates a route of the user's,
     * PATCH on routes/{id}/ updates. The waypoints are kept as sent.
     */
    private Reply saveRoute(User user, Call call, Route route) {
        JsonObject body = new JsonObject();
        call.form.forEach(body::addProperty);
        if (body.has("waypoints") && body.get("waypoints").isJsonPrimitive()) {
            body.add("waypoints", JsonParser.parseString(body.get("waypoints").getAsString()));
        }
        if (route == null) {
            route = new Route(ids.incrementAndGet(), user);
            routes.add(route);
        }
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) route.json.add(entry.getKey(), entry.getValue());
        route.json.addProperty("id", route.id);
        String[][] defaults = {{"name", ""}, {"start_address", ""}, {"destination_address", ""}, {"start_time", "09:00:00"},
                {"route_date", LocalDate.now().toString()}};
        for (String[] d : defaults) {
            if (!route.json.has(d[0]) || route.json.get(d[0]).isJsonNull()) route.json.addProperty(d[0], d[1]);
        }
        if (!route.json.has("waypoints") || !route.json.get("waypoints").isJsonArray()) route.json.add("waypoints", new JsonArray());
        return Reply.json(200, route.json);
    }

    /**
     * The schedule of a route: start is the start time ("hh:mm AM"); waypointtimes holds per stop
     * "layover minutes,travel seconds from the previous stop[,fixed start hh:mm AM]" joined by "|".
     * Each stop starts on arrival, or at its fixed time (mins_before = minutes to spare, negative
     * when late), and ends after its layover.
     */
    private Reply routeTimes(String start, String waypointTimes) {
        LocalTime clock = time(start);
        if (clock == null) return errors(400, "Invalid start time: " + start);
        JsonArray list = new JsonArray();
        for (String stop : waypointTimes.isEmpty() ? new String[0] : waypointTimes.split("\\|", -1)) {
            String[] values = stop.split(",");
            int layover = values.length > 0 ? (int) number(values[0]) : 0;
            int travel = values.length > 1 ? (int) number(values[1]) : 0;
            LocalTime arrival = clock.plusSeconds(travel);
            LocalTime fixed = values.length > 2 ? time(values[2]) : null;
            LocalTime begin = fixed != null ? fixed : arrival;
            clock = begin.plusMinutes(layover);
            JsonObject times = object("mins_before", fixed != null ? ChronoUnit.MINUTES.between(arrival, fixed) : 0);
            times.addProperty("start", begin.format(CLOCK));
            times.addProperty("end", clock.format(CLOCK));
            list.add(times);
        }
        return Reply.json(200, list);
    }

    private static LocalTime time(String text) {
        String t = text.trim().toUpperCase(Locale.US).replace(".", "").replace("A M", "AM").replace("P M", "PM");
        for (String pattern : new String[]{"h:mm a", "hh:mm a", "H:mm:ss", "H:mm"}) {
            try {
                return LocalTime.parse(t, DateTimeFormatter.ofPattern(pattern, Locale.US));
            } catch (Exception e) {
                // try the next pattern
            }
        }
        return null;
    }

    // ---- tiles ----

    /**
     * A map tile (256 px times scale) with a dot for each location of user u's customers, or of
     * team member rn's.
     */
    private Reply tile(Call call, String[] zxy) {
        int zoom = Integer.parseInt(zxy[0]), x = Integer.parseInt(zxy[1]), y = Integer.parseInt(zxy[2]);
        int scale = Math.max(1, Math.min(4, (int) number(call.param("scale", "1"))));
        User user = users.stream().filter(u -> u.id.equals(call.param("u"))).findFirst().orElse(null);
        User owner = user != null && call.param("rn") != null && teamMember(user, call.param("rn")) != null ? teamMember(user, call.param("rn")) : user;
        BufferedImage image = new BufferedImage(256 * scale, 256 * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xD3, 0x2F, 0x2F));
        double world = 256 * Math.pow(2, zoom);
        for (Customer c : customers) {
            if (c.owner != owner || !passesFilters(c, call)) continue;
            for (Location l : c.locations) {
                double sin = Math.sin(Math.toRadians(l.lat));
                double px = ((l.lng + 180) / 360 * world - x * 256) * scale;
                double py = ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world - y * 256) * scale;
                g.fillOval((int) px - 6 * scale, (int) py - 6 * scale, 12 * scale, 12 * scale);
            }
        }
        g.dispose();
        return Reply.png(Google.png(image));
    }

    // ---- helpers ----

    static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    static JsonArray array(JsonElement... elements) {
        JsonArray a = new JsonArray();
        for (JsonElement e : elements) a.add(e);
        return a;
    }

    static JsonObject detail(String message) {
        return object("detail", message);
    }

    /** An error answer: {"errors":[{"error": message}]}. */
    static Reply errors(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.add("errors", array(object("error", message)));
        return Reply.json(status, reply);
    }

    static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    static double[] coordinates(String... latLng) {
        try {
            double lat = Double.parseDouble(latLng[0].trim()), lng = Double.parseDouble(latLng[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
