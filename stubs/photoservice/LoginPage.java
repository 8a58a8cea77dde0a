/*
 * Part of the photo service stand-in (see PhotoServiceStub): the service's web login page
 * (/login/), which the app opens in the phone's browser. A plain form (id, password): the right
 * pair answers with a redirect to the app's link mypt://autologin?mdata=…&authToken=… carrying an
 * mdata and an auth token that this stand-in issues (as RefreshMdata and GetAuthToken do); a wrong
 * pair shows the form again (with the id typed) and an error line.
 */
package photoservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class LoginPage {

    static void handle(State state, HttpExchange exchange) throws IOException {
        String error = "";
        String id = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = Http.form(exchange);
            String mdata = null;
            String authToken = null;
            synchronized (state) {
                if (state.user.equals(form.get("id")) && state.password.equals(form.get("password"))) {
                    mdata = state.refreshMdata(state.user);
                    authToken = state.authToken(state.password);
                }
            }
            if (mdata != null) {
                exchange.getResponseHeaders().set("Location", "mypt://autologin?mdata="
                    + URLEncoder.encode(mdata, StandardCharsets.UTF_8) + "&authToken="
                    + URLEncoder.encode(authToken, StandardCharsets.UTF_8));
                Http.send(exchange, 302, "text/plain", "");
                return;
            }
            error = "<p>The ID or password is wrong.</p>";
            id = form.getOrDefault("id", "");
        }
        Http.send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>Log in</h1>" + error
            + "<form method=\"post\" action=\"/login/\">"
            + "<input type=\"text\" name=\"id\" value=\"" + Http.escape(id) + "\"><input type=\"password\" name=\"password\">"
            + "<button type=\"submit\">Log in</button></form></body></html>");
    }
}
