package app.util2;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Addresses of the JSON API of the service.
 */
public class ServerUrls {

    /**
     * The service's address. The setting mypt.server.url (a system property) points the app at
     * another one, such as a stand-in on this machine.
     */
    public static String getBaseUrl() {
        return System.getProperty("mypt.server.url", "https://www.photoservice.example");
    }

    /** Endpoint of every JSON request but the login. */
    public static URL getNisCommonUrl() throws MalformedURLException {
        return new URL(getBaseUrl() + "/nis/api/common");
    }

    /** Endpoint of the JSON login. */
    public static URL getNisAuthUrl() throws MalformedURLException {
        return new URL(getBaseUrl() + "/nis/api/auth");
    }

    /** Update state of the installed app version. */
    public static URL getUpdateStatusUrl() throws MalformedURLException {
        return new URL(getBaseUrl() + "/conf/api/GetUpdateStatus.do");
    }
}
