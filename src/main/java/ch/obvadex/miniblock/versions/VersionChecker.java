/*
 * Checks for a newer plugin release by fetching a JSON document from updateURL, which the
 * miniblock.updateURL system property can override. checkVersion drives the path: getLines
 * downloads the body, and getVersion reads the "last" string from the entry for the running Bukkit
 * version or from "default", also storing postLink in postURL. A differing release updates the
 * shared static fields lastVersion and lastest.
 */
package ch.obvadex.miniblock.versions;

import ch.obvadex.miniblock.MiniBlock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.bukkit.Bukkit;

public class VersionChecker {

    /**
     * Starts true and is set false only by checkVersion; nothing here sets it back to true.
     */
    public static boolean lastest = true;

    public static final String twitterURL = "https://twitter.com/ExampleTeam";

    public static final String updateURL = System.getProperty("miniblock.updateURL", "https://updates.example/versions.json");

    public static String postURL = "";

    public static final String pmc = "http://www.planetminecraft.com/member/example_team/";

    public static final String version = MiniBlock.INSTANCE.getDescription().getVersion();

    public static String lastVersion = "";

    /**
     * Returns false when the lookup throws or yields no version, true otherwise; for example, a
     * missing "versions" key or a Bukkit version string without '-' throws inside getVersion and
     * ends here as false.
     */
    public static boolean checkVersion() {
        String newversion = "";
        try {
            newversion = getVersion();
        } catch (Exception e) {
            return false;
        }

        if (newversion == null || newversion.isEmpty()) {
            return false;
        }

        // Any difference counts as outdated, so a remote "1.2" against a running "1.3" also clears
        // lastest.
        if (!version.equals(newversion)) {
            lastVersion = newversion;
            lastest = false;
        }
        return true;
    }

    private static String getVersion() {
        String lines = getLines(updateURL);

        String last = "";

        try {
            JsonElement root = new JsonParser().parse(lines);
            if (root == null) {
                return version;
            }

            // Entry for the running Bukkit version, e.g. "1.8.8" out of "1.8.8-R0.1-SNAPSHOT"
            JsonElement versionElement = root.getAsJsonObject().get("versions").getAsJsonObject().
                    get(Bukkit.getBukkitVersion().substring(0, Bukkit.getBukkitVersion().indexOf('-')));
            JsonObject element = versionElement != null ? versionElement.getAsJsonObject() : null;

            if (element == null) {
                element = root.getAsJsonObject().get("versions").getAsJsonObject().get("default").getAsJsonObject();
            }

            last = element.get("last").getAsString();

            postURL = root.getAsJsonObject().get("postLink").getAsString();

            return last;
        } catch (JsonParseException e) {
            e.printStackTrace();
            // A malformed body falls back to the running version, so checkVersion reports success
            // without flagging an update.
            return version;
        }
    }

    private static String getLines(String updateUrl) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(updateUrl).openStream()))) {

            String str = "";
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                str += inputLine;
            }

            return str;
        } catch (MalformedURLException e) {
            return "";
        } catch (IOException e) {
            return "";
        }
    }
}
