/*
 * Gathers stateless helpers: building server routes tagged with a screen identity, keeping JSON
 * documents as strings in the "application" SharedPreferences, finding files in the private media
 * directory, reading the wlan0 MAC address, and applying size, offset and orientation preferences
 * to a container view. retrieveJSON reads back what writeJSON stored, and getInitialPlaylist uses
 * it to prefer a stored playlist over the bundled data.json asset. Nothing is kept between calls
 * beyond what SharedPreferences and the file system hold.
 */
package au.com.valnonix.mediaclient

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.net.ConnectivityManager
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

object FusionUtil {

    /**
     * The date is formatted as year-month-day and the time as 24-hour hours:minutes:seconds, both
     * in the default time zone; screenIdentity is appended without URL encoding.
     */
    fun generateServerRoute(screenIdentity: String): String {
        // The date and time come from one Date, so they always name the same moment.
        val now = Date()
        return "/v1/content/by_screen_and_time?date=" + SimpleDateFormat("yyyy-MM-dd").format(now) + "&time=" + SimpleDateFormat("HH:mm:ss").format(now) + "&screenIdentity=${screenIdentity}"
    }
    fun generateAppVersionRoute(screenIdentity: String): String {
        return "/v1/application/version?androidAppVersion=${FusionConfig.version}&screenIdentity=${screenIdentity}"
    }

    /**
     * The slide must carry an integer "id" and a string "template_hash"; a missing key makes get
     * return null, and the call then throws.
     */
    fun generateTemplateRenderRoute(slide: JsonObject, screenIdentity: String): String {
        return "/v1/template/render?id=${ slide.get("id").asInt }&hash=${ slide.get("template_hash").asString }&screenIdentity=${screenIdentity}"
    }

    /**
     * The data is parsed before anything is written, so input that is not a JSON object throws and
     * leaves the stored value untouched; the compact re-serialised form is what gets saved, and
     * apply writes it asynchronously.
     */
    fun writeJSON(context: Context, pref: String, data: String): JsonObject {
        val prefEdit = store(context).edit()
        val newData = JsonParser().parse(data).asJsonObject
        prefEdit.putString(pref, newData.toString())
        prefEdit.apply()
        return newData
    }
    fun retrieveJSON(context: Context, pref: String): JsonObject {
        // An absent key yields the "" default, so the non-null assertion holds for keys that were
        // never written.
        var value = store(context).getString(pref, "")!!
        // Only the playlist key falls back to an object whose data.slides is an empty array, so
        // callers such as getInitialPlaylist can read slides without a null check.
        if(value.isBlank()) {
            value = if(pref==FusionConfig.playlistConfigName) "{\"data\":" +
                "{ " +
                "\"slides\": []" +
                "}" +
            "}" else ""
        }
        return JsonParser().parse(value).asJsonObject
    }
    fun getDownloadUrl(mediaItem: JsonObject): String {
        return mediaItem.get("file_path").asString
    }

    /**
     * Matching is an exact comparison against each entry's absolute path, so a relative path or a
     * differently written path to the same file returns false.
     */
    fun checkFileExists(context: Context, filePath: String): Boolean {
        mediaDirectory(context).listFiles().forEach{
            if(it.absolutePath == filePath) {
               return true
            }
        }
        return false
    }

    /**
     * getDir creates the private directory when it does not exist yet.
     */
    fun mediaDirectory(context: Context): File {
        return context.getDir("media", Context.MODE_PRIVATE)
    }

    fun isDefaultMp4(item: JsonObject): Boolean {
        if(item.has("file_path"))
            if(item.get("file_path").asString == FusionConfig.blankName)
                return true;
        return false;
    }

    @Throws(IOException::class)
    fun getInitialPlaylist(context: Context, application: Application): JsonObject {
        // The bundled asset is the default; a missing asset surfaces as the declared IOException.
        var defaultPlaylist = application.assets.open("data.json").bufferedReader().use { it.readText() }
        val currentPlaylist = retrieveJSON(context, FusionConfig.playlistConfigName)
        // The stored playlist wins only when it holds at least one slide; when nothing is stored,
        // retrieveJSON's empty skeleton has zero slides, so the asset is used.
        if(currentPlaylist.get("data").asJsonObject.get("slides").asJsonArray.size() > 0) {
            defaultPlaylist = currentPlaylist.toString()
        }
        return JsonParser().parse(defaultPlaylist).asJsonObject
    }

    /**
     * Only the interface named wlan0, compared case-insensitively, is read; a null hardware
     * address gives "", and no such interface or any exception gives the fixed fallback at the
     * end.
     */
    fun getMacAddr(): String {
        try {
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.name.toLowerCase() != "wlan0") continue

                val macBytes = nif.hardwareAddress ?: return ""

                val macAddress = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, so bytes 0x0A and
                    // 0x1B build "0A:1B:" before the trailing colon is removed.
                    macAddress.append(String.format("%02X:", b))
                }

                if (macAddress.isNotEmpty()) {
                    macAddress.deleteCharAt(macAddress.length - 1)
                }
                return macAddress.toString()
            }
        } catch (ex: Exception) {
        }
        return "02:00:00:00:00:00"
    }
    /**
     * This one file holds every value written by writeJSON and read by retrieveJSON.
     */
    fun store(context: Context): SharedPreferences {
        return context.getSharedPreferences("application", Context.MODE_PRIVATE)
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * A missing or JSON-null template_type falls back to "standard".
     */
    fun getTemplateType(slide: JsonObject): String {
        if(slide.has("template_type") && !slide.get("template_type").isJsonNull)
            return slide.get("template_type").asString
        return "standard"
    }

    /**
     * These settings come from the default SharedPreferences, not from store; a full-screen layout
     * with zero margins is the result whenever custom resolution is off or invalid.
     */
    fun applyPreferences(containerView: View, context: AppCompatActivity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val customResolution = preferences.getBoolean("custom_screen_resolution", false)
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        lp.setMargins(0, 0, 0, 0)

        if(customResolution) {
            try {

                // A non-numeric string makes toInt throw NumberFormatException, which the catch
                // below turns into a toast and the full-screen layout.
                var width = preferences.getString("width_px", "0")?.toInt() ?: 0
                var height = preferences.getString("height_px", "0")?.toInt() ?: 0

                if (width <= 0 || height <= 0) {
                    throw Throwable("Width and height must be a positive number.")
                }
                // The limits are the system display's pixel size, so the custom box can never
                // exceed the physical screen.
                val maxWidth = Resources.getSystem().displayMetrics.widthPixels
                val maxHeight = Resources.getSystem().displayMetrics.heightPixels

                if (width > maxWidth || height > maxHeight) {
                    throw Throwable("Width and height can not be larger than the screen resolution. Screen resolution (${maxWidth}px * ${maxHeight}px), Settings (${width}px * ${height}px) ")
                }

                var offsetLeft = preferences.getString("offset_left_px", "0")?.toInt() ?: 0
                var offsetTop = preferences.getString("offset_top_px", "0")?.toInt() ?: 0


                // The offset plus the size must stay within the screen, so no content is laid out
                // past its edge.
                if(offsetLeft < 0 || offsetTop < 0 || offsetLeft + width > maxWidth || offsetTop + height > maxHeight) {
                    throw Throwable("Offset will result in content going off the screen. Not custom screen resolution.")
                }
                // Margins place the box's top-left corner; with offsetLeft 100 and width 800 on a
                // 1920-pixel-wide screen it spans pixels 100 to 900.
                val customLp = FrameLayout.LayoutParams(width, height)
                customLp.setMargins(offsetLeft, offsetTop, 0, 0)
                containerView.layoutParams = customLp
            } catch (ex: Throwable) {
                println("error occured ${ex.message}")
                Toast.makeText(
                    context,
                    "Issue applying screen size preferences:  ${ex.message}",
                    Toast.LENGTH_LONG
                ).show()
                containerView.layoutParams = lp
            }
        }
        else {
            containerView.layoutParams = lp
        }

        try {
            // An unrecognised value matches no branch and leaves the requested orientation
            // unchanged.
            when(preferences.getString("custom_screen_orientation", "orientation_default")) {
                "orientation_default" -> context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                "orientation_landscape" -> context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                "orientation_landscape_reverse" -> context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                "orientation_portrait" -> context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                "orientation_portrait_reverse" -> context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }
        } catch (ex: Throwable){
            Toast.makeText(context, "Issue applying screen orientation:  ${ex.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns the text after the last "/", so "video/clip.mp4" gives "clip.mp4", a path with no
     * slash comes back whole, and a trailing slash gives "".
     */
    fun getFilename(filePath: String): String {
        return filePath.split("/").last()
    }


}
