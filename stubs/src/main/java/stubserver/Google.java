// Stand-in for the Google web services the app calls (directions, nearby search, place details, time zone, static map, geocoding).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import stubserver.Backend.Customer;
import stubserver.Backend.Location;
import stubserver.Backend.Place;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * A stand-in for the Google web services the app calls (directions, nearby search, place details,
 * time zone, static map), and geocoding for the device's Geocoder stand-in. Stops and places are the places and customer locations the Backend
 * stand-in stores; distances are great-circle distances, driven at a steady 30 mph.
 */
class Google {

    /**
     * Each leg's duration is its great-circle distance divided by this steady speed, whereas the
     * real Directions service routes along roads and gives road distances and travel times.
     */
    private static final double METRES_PER_SECOND = 13.4;
    private static final int PAGE_SIZE = 20;
    private final Backend backend;

    Google(Backend backend) {
        this.backend = backend;
    }

    Reply handle(Call call) {
        synchronized (backend) {
            switch (call.path) {
                case "/maps/api/directions/json": return directions(call);
                case "/maps/api/place/nearbysearch/json": return nearby(call);
                case "/maps/api/place/details/json": return details(call);
                case "/maps/api/timezone/json": return timeZone(call);
                case "/maps/api/staticmap": return staticMap(call);
                case "/maps/api/geocode/json": return geocode(call);
                default: return null;
            }
        }
    }

    /**
     * Legs from origin through the waypoints ("lat,lng" or a known address, "|" separated, with an
     * optional leading "optimize:true", which orders them nearest first) to destination.
     */
    private Reply directions(Call call) {
        List<String> stops = new ArrayList<>();
        stops.add(call.param("origin", "").trim());
        boolean optimize = false;
        for (String waypoint : call.param("waypoints", "").split("\\|")) {
            if (waypoint.trim().equals("optimize:true")) optimize = true;
            else if (!waypoint.trim().isEmpty()) stops.add(waypoint.trim());
        }
        stops.add(call.param("destination", "").trim());
        if (stops.get(0).isEmpty() || stops.get(stops.size() - 1).isEmpty()) return status("INVALID_REQUEST");
        List<double[]> points = new ArrayList<>();
        for (String stop : stops) {
            double[] point = backend.geocode(stop);
            if (point == null) return status("NOT_FOUND");
            points.add(point);
        }
        JsonArray order = new JsonArray();
        if (optimize) {
            List<Integer> left = new ArrayList<>();
            for (int i = 1; i < points.size() - 1; i++) left.add(i);
            List<double[]> orderedPoints = new ArrayList<>(List.of(points.get(0)));
            List<String> orderedStops = new ArrayList<>(List.of(stops.get(0)));
            while (!left.isEmpty()) {
                double[] from = orderedPoints.get(orderedPoints.size() - 1);
                // With optimize:true the waypoints are ordered greedily, always taking the nearest
                // unvisited stop next, which can differ from the order the real service's route
                // optimization returns.
                int next = left.stream().min(Comparator.comparingDouble(i -> distance(from, points.get(i)))).get();
                left.remove(Integer.valueOf(next));
                order.add(next - 1);
                orderedPoints.add(points.get(next));
                orderedStops.add(stops.get(next));
            }
            orderedPoints.add(points.get(points.size() - 1));
            orderedStops.add(stops.get(stops.size() - 1));
            points.clear();
            points.addAll(orderedPoints);
            stops.clear();
            stops.addAll(orderedStops);
        } else {
            for (int i = 0; i < points.size() - 2; i++) order.add(i);
        }
        JsonArray legs = new JsonArray();
        for (int i = 0; i + 1 < points.size(); i++) {
            long metres = Math.round(distance(points.get(i), points.get(i + 1)));
            JsonObject leg = new JsonObject();
            leg.add("distance", valueText(metres, String.format(Locale.US, "%.1f mi", metres / 1609.344)));
            leg.add("duration", valueText(Math.round(metres / METRES_PER_SECOND), duration(Math.round(metres / METRES_PER_SECOND))));
            leg.add("start_location", latLng(points.get(i)));
            leg.add("end_location", latLng(points.get(i + 1)));
            leg.addProperty("start_address", stops.get(i));
            leg.addProperty("end_address", stops.get(i + 1));
            legs.add(leg);
        }
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", Backend.object("points", encode(points)));
        route.add("waypoint_order", order);
        // Always empty in this stub, where the real Directions service fills summary with a short
        // description of the route.
        route.addProperty("summary", "");
        JsonObject reply = Backend.object("status", "OK");
        reply.add("routes", Backend.array(route));
        return Reply.json(200, reply);
    }

    /**
     * Stored places, and customer locations, within radius metres of location whose name or kind
     * holds the keyword, nearest first, twenty a page (pagetoken is the next page's offset).
     */
    private Reply nearby(Call call) {
        double[] at = Backend.coordinates(call.param("location", ",").split(",", 2));
        if (at == null) return status("INVALID_REQUEST");
        double radius = parse(call.param("radius", "0"));
        String keyword = call.param("keyword", call.param("name", "")).trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (Place p : backend.places) {
            if ((p.name + " " + p.kinds).toLowerCase(Locale.ROOT).contains(keyword)) {
                add(found, distances, at, radius, result(p.id, p.name, p.vicinity, p.lat, p.lng, p.kinds));
            }
        }
        for (Customer c : backend.customers) {
            for (Location l : c.locations) {
                if (c.name().toLowerCase(Locale.ROOT).contains(keyword)) {
                    add(found, distances, at, radius, result("location-" + l.id, c.name(), l.address, l.lat, l.lng, "establishment"));
                }
            }
        }
        List<Integer> byDistance = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) byDistance.add(i);
        byDistance.sort(Comparator.comparingDouble(distances::get));
        // The page token here is just the plain offset of the next twenty results, where the real
        // Places service hands out an opaque token.
        int offset = (int) parse(call.param("pagetoken", "0"));
        JsonArray results = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + PAGE_SIZE); i++) results.add(found.get(byDistance.get(i)));
        JsonObject reply = Backend.object("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        reply.add("results", results);
        reply.add("html_attributions", new JsonArray());
        if (offset + PAGE_SIZE < found.size()) reply.addProperty("next_page_token", String.valueOf(offset + PAGE_SIZE));
        return Reply.json(200, reply);
    }

    private static void add(List<JsonObject> found, List<Double> distances, double[] at, double radius, JsonObject result) {
        JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
        double d = distance(at, new double[]{location.get("lat").getAsDouble(), location.get("lng").getAsDouble()});
        if (d <= radius) {
            found.add(result);
            distances.add(d);
        }
    }

    private static JsonObject result(String id, String name, String vicinity, double lat, double lng, String kinds) {
        JsonObject result = Backend.object("name", name);
        result.addProperty("vicinity", vicinity);
        JsonObject geometry = new JsonObject();
        geometry.add("location", latLng(new double[]{lat, lng}));
        result.add("geometry", geometry);
        result.addProperty("place_id", id);
        result.addProperty("reference", id);
        JsonArray types = new JsonArray();
        for (String kind : kinds.split(" ")) types.add(kind);
        result.add("types", types);
        return result;
    }

    /** The place (or customer location) named by place_id or reference, with its week's hours. */
    private Reply details(Call call) {
        String id = call.param("place_id", call.param("reference", ""));
        JsonObject result = null;
        for (Place p : backend.places) {
            if (!p.id.equals(id)) continue;
            result = result(p.id, p.name, p.vicinity, p.lat, p.lng, p.kinds);
            result.addProperty("formatted_address", p.vicinity);
            result.addProperty("formatted_phone_number", p.phone);
            result.addProperty("international_phone_number", "+1 " + p.phone);
            JsonArray week = new JsonArray();
            for (DayOfWeek day : DayOfWeek.values()) {
                week.add(day.getDisplayName(TextStyle.FULL, Locale.US) + ": " + (day == DayOfWeek.SUNDAY ? "Closed"
                        : hour(p.opens) + " \u2013 " + hour(p.closes)));
            }
            LocalDateTime now = LocalDateTime.now();
            // open_now is judged by the server's own clock in this stub, where the real Places
            // service judges it by the place's local time.
            JsonObject hours = Backend.object("open_now", now.getDayOfWeek() != DayOfWeek.SUNDAY
                    && now.getHour() >= p.opens && now.getHour() < p.closes);
            hours.add("weekday_text", week);
            result.add("opening_hours", hours);
        }
        for (Customer c : backend.customers) {
            for (Location l : c.locations) {
                if (!("location-" + l.id).equals(id)) continue;
                result = result(id, c.name(), l.address, l.lat, l.lng, "establishment");
                result.addProperty("formatted_address", l.address);
                result.addProperty("formatted_phone_number", Backend.text(c.fields, "phone_number"));
            }
        }
        if (result == null) return status("NOT_FOUND");
        JsonObject reply = Backend.object("status", "OK");
        reply.add("result", result);
        reply.add("html_attributions", new JsonArray());
        return Reply.json(200, reply);
    }

    private static String hour(int hour) {
        return (hour % 12 == 0 ? 12 : hour % 12) + ":00 " + (hour < 12 ? "AM" : "PM");
    }

    /** The fixed-offset zone of the longitude's 15-degree band (no daylight saving). */
    private Reply timeZone(Call call) {
        double[] at = Backend.coordinates(call.param("location", ",").split(",", 2));
        if (at == null) return status("INVALID_REQUEST");
        // The offset is the longitude rounded to the nearest 15-degree band, and dstOffset is
        // always 0, where the real Time Zone service returns the location's actual zone and its
        // daylight-saving offset.
        int hours = (int) Math.round(at[1] / 15);
        JsonObject reply = Backend.object("status", "OK");
        reply.addProperty("dstOffset", 0);
        reply.addProperty("rawOffset", hours * 3600);
        // Etc/GMT zone names carry the opposite sign: Etc/GMT+6 is six hours behind UTC.
        reply.addProperty("timeZoneId", hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours < 0 ? "+" : "-") + Math.abs(hours));
        reply.addProperty("timeZoneName", "GMT" + (hours < 0 ? "-" : "+") + Math.abs(hours));
        return Reply.json(200, reply);
    }

    /** The coordinates of an address, by the rules the Backend places accounts with; ZERO_RESULTS when unknown. */
    private Reply geocode(Call call) {
        String address = call.param("address", "").trim();
        double[] point = address.isEmpty() ? null : backend.geocode(address);
        if (point == null) return status("ZERO_RESULTS");
        // The request's address is echoed back as formatted_address, where the real Geocoding
        // service returns its own normalized address.
        JsonObject result = Backend.object("formatted_address", address);
        JsonObject geometry = new JsonObject();
        geometry.add("location", latLng(point));
        result.add("geometry", geometry);
        JsonObject reply = Backend.object("status", "OK");
        JsonArray results = new JsonArray();
        results.add(result);
        reply.add("results", results);
        return Reply.json(200, reply);
    }

    /** A map picture of the size asked (times scale): a plain ground with the markers' dot in the middle. */
    private Reply staticMap(Call call) {
        String[] size = call.param("size", "256x256").split("x");
        int scale = Math.max(1, Math.min(4, (int) parse(call.param("scale", "1"))));
        int width = Math.max(1, Math.min(1280, (int) parse(size[0]))) * scale;
        int height = Math.max(1, Math.min(1280, (int) parse(size.length > 1 ? size[1] : size[0]))) * scale;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8, 0xEA, 0xE0));
        // A plain fill with at most one centred dot, whatever the center, zoom or marker positions
        // asked, unlike the real Static Maps service, which draws an actual map with its markers.
        g.fillRect(0, 0, width, height);
        if (!call.param("markers", "").isEmpty()) {
            g.setColor(new Color(0xD3, 0x2F, 0x2F));
            g.fillOval(width / 2 - 8 * scale, height / 2 - 8 * scale, 16 * scale, 16 * scale);
        }
        g.dispose();
        return Reply.png(png(image));
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply status(String status) {
        JsonObject reply = Backend.object("status", status);
        reply.add("routes", new JsonArray());
        reply.add("results", new JsonArray());
        return Reply.json(200, reply);
    }

    private static JsonObject valueText(long value, String text) {
        JsonObject o = Backend.object("value", value);
        o.addProperty("text", text);
        return o;
    }

    private static String duration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) return minutes + (minutes == 1 ? " min" : " mins");
        long hours = minutes / 60;
        return hours + (hours == 1 ? " hour " : " hours ") + minutes % 60 + " mins";
    }

    private static JsonObject latLng(double[] point) {
        JsonObject o = Backend.object("lat", point[0]);
        o.addProperty("lng", point[1]);
        return o;
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static double distance(double[] a, double[] b) {
        return distance(a[0], a[1], b[0], b[1]);
    }

    /** Google's encoded polyline of the points (five decimals). */
    private static String encode(List<double[]> points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                encoded.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }
}
