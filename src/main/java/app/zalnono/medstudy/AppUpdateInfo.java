/*
 * Parses app update metadata and refuses it unless the download URL is an https link to the exact
 * APK path for the stated version, on the same host and port as Api.BASE.
 */
package app.zalnono.medstudy;

import java.net.URI;

import org.json.JSONObject;

final class AppUpdateInfo {
    final long code;
    final String version;
    final String url;
    final String notes;

    AppUpdateInfo(JSONObject json) throws Exception {
        code = json.getLong("versionCode");
        version = json.getString("versionName");
        url = json.getString("apkUrl");
        notes = json.optString("releaseNotes", "Improvements and fixes for your study space.");

        URI download = new URI(url);
        URI base = new URI(Api.BASE);
        // For example, versionName 2.4.1 requires the path /downloads/medstudy-android-2.4.1.apk.
        // Ports match as -1 when neither URI names one, and any query, fragment or user info fails
        // the check.
        boolean validDownload = code >= 1
                && version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                && notes.length() <= 2000
                && "https".equals(download.getScheme())
                && base.getHost().equals(download.getHost())
                && download.getPort() == base.getPort()
                && download.getUserInfo() == null
                && download.getQuery() == null
                && download.getFragment() == null
                && download.getPath().equals(
                        "/downloads/medstudy-android-" + version + ".apk"
                );
        if (!validDownload) throw new IllegalArgumentException("Invalid app update metadata");
    }

    /**
     * Only versionCode is compared, so an equal code does not count as newer.
     */
    boolean newerThan(long installed) {
        return code > installed;
    }
}
