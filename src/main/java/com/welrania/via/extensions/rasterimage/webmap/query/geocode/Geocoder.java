/*
 * Sends a free-text place query to a geocoding web service and turns the JSON reply into Result
 * values holding longitude, latitude, name, address and place type. Callers set the query, and
 * optionally a proximity point, and then call execute. buildUrl assembles the request from those
 * fields, loadFromURL fetches the body while following redirects, and parseResults reads the
 * "features" array. The setter state persists between calls, so once setProximity has been called,
 * every later request on this instance carries it.
 */
package com.welrania.via.extensions.rasterimage.webmap.query.geocode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Geocoder {
    private static final Logger LOG = LogManager.getLogger(Geocoder.class);
    private static final String APIKEY = "YOUR_MAPTILER_API_KEY";
    /**
     * With the empty default, ".json" follows the base URL directly.
     */
    private String query = "";
    private boolean hasProximity = false;
    private double proximityX;
    private double proximityY;

    public Geocoder() {

    }


    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * hasProximity is never reset, so the point stays in effect for the life of this instance.
     */
    public void setProximity(double x, double y) {
        this.hasProximity = true;
        this.proximityX = x;
        this.proximityY = y;
    }

    public List<Result> execute() {
        return execute("https://api.maptiler.com/geocoding/");
    }

    /**
     * The query is appended as is, with no encoding, so it must already be valid in a URL path.
     * For example, base ".../geocoding/", query "Paris" and proximity (2.35, 48.85) give
     * ".../geocoding/Paris.json?key=...&proximity=2.35,48.85".
     */
    URL buildUrl(String baseUrl) throws MalformedURLException {
        StringBuilder requestUrl = new StringBuilder(baseUrl);
        requestUrl.append(query);
        requestUrl.append(".json?key=");
        requestUrl.append(APIKEY);
        if (hasProximity) {
            requestUrl.append("&proximity=");
            requestUrl.append(proximityX);
            requestUrl.append(",");
            requestUrl.append(proximityY);
        }
        return new URL(requestUrl.toString());
    }

    /**
     * An IOException from this path, including a malformed URL or a bad HTTP status, is rethrown
     * unchecked; exceeding the redirect limit surfaces as a plain RuntimeException.
     */
    public List<Result> execute(String baseUrl) {
        try {
            URL url = buildUrl(baseUrl);
            // the API key is masked so it does not end up in the output
            System.out.println(url.toString().replace(APIKEY, "***"));
            String content = loadFromURL(url, 0);
            return parseResults(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Recurses once for each 3xx response, following the Location header. Requests run with counts
     * 0 through 50, and a 3xx received at count 50 leads to the exception.
     */
    private static String loadFromURL(URL url, int redirectCount) throws IOException {
        if (redirectCount > 50) {
            throw new RuntimeException("Too many redirects. Cannot load " + url.toString());
        }

        final HttpURLConnection uc = (HttpURLConnection) url.openConnection();
        uc.setRequestProperty("User-Agent", "Via/1.9.3");
        uc.connect();
        int code = uc.getResponseCode();
        if (code >= 300 && code < 400) {
            String newLocation = uc.getHeaderField("Location");
            System.out.println("redirect to " + newLocation);
            return loadFromURL(new URL(newLocation), redirectCount + 1);
        } else if (code >= 200 && code < 300) {
            InputStream urlStream = uc.getInputStream();
            return IOUtils.readStream(urlStream);
        }
        // Any status outside 200–399 ends here, including 1xx.
        throw new IOException("Could not load image from " + url + ". status=" + code);
    }

    /**
     * An exception from any feature, such as a missing "place_type" or "center" or a non-array
     * field, stops the loop; features parsed before it are still returned. A body without
     * "features" yields an empty list.
     */
    List<Result> parseResults(String jsonResult) {
        System.out.println(jsonResult);
        List<Result> results = new ArrayList<>();
        try {
            JsonNode node = Json.parse(jsonResult);
            ArrayNode features = (ArrayNode) node.get("features");
            if (features != null) {
                for (JsonNode feature : features) {
                    // Only the first place_type entry is kept, while path() lets a missing "text"
                    // or "place_name" default to an empty string.
                    String placeType = feature.path("place_type").get(0).asText("");
                    String name = feature.path("text").asText("");
                    String address = feature.path("place_name").asText("");
                    ArrayNode center = (ArrayNode) feature.get("center");
                    // "center" holds longitude first, then latitude.
                    double lon = center.get(0).asDouble();
                    double lat = center.get(1).asDouble();
                    results.add(new Result(lon, lat, name, address, placeType));
                }
            }
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
        }
        return results;
    }

    /**
     * Immutable value holding one parsed feature.
     */
    public static class Result {
        public final double lon;
        public final double lat;
        public final String name;
        public final String address;
        public final String type;


        public Result(double lon, double lat, String name, String address, String type) {
            this.lon = lon;
            this.lat = lat;
            this.name = name;
            this.address = address;
            this.type = type;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "lon=" + lon +
                    ", lat=" + lat +
                    ", name='" + name + '\'' +
                    ", address='" + address + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }
}
