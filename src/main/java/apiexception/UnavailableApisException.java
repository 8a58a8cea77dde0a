/*
 * Checked exception over a map from API keys to connection results. Its message lists each API
 * with its resolved result and opens by saying whether none or only some of the queried APIs are
 * available.
 */
package apiexception;

import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;
import androidx.collection.ArrayMap;

import app.service.ResultUtil;
import retry.ApiKey;
import signature.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class UnavailableApisException extends Exception {

  private final ArrayMap<ApiKey<?>, ConnectionResult> availability;

  public UnavailableApisException(
          @RecentlyNonNull ArrayMap<ApiKey<?>, ConnectionResult> availability) {
    this.availability = availability;
  }

  @Override
  public String getMessage() {
    List<String> blockingApiNames = new ArrayList<>();
    // Starts true and flips to false once any resolved result reports success, which picks the
    // opening sentence below; an empty map keeps it true.
    boolean resolutionAvailable = true;
    for (ApiKey<?> api : this.availability.keySet()) {
      ConnectionResult connectionResult = ResultUtil.resolve(this.availability.get(api));
      if (connectionResult.isSuccess()) {
        resolutionAvailable = false;
      }
      String name = api.getName();
      String result = String.valueOf(connectionResult);
      // Each entry reads "name: result"; the capacity is 2 for ": " plus both lengths, with a null
      // name counted as "null".
      blockingApiNames.add(
              new StringBuilder(2 + String.valueOf(name).length() + result.length())
                      .append(name)
                      .append(": ")
                      .append(result)
                      .toString());
    }
    StringBuilder resultMessageBuilder = new StringBuilder();
    if (resolutionAvailable) {
      resultMessageBuilder.append("None of the queried APIs are available. ");
    } else {
      resultMessageBuilder.append("Some of the queried APIs are unavailable. ");
    }
    // Example: two failing APIs A and B give "None of the queried APIs are available. A: r1; B:
    // r2".
    resultMessageBuilder.append(TextUtils.join("; ", blockingApiNames));
    return resultMessageBuilder.toString();
  }
}
