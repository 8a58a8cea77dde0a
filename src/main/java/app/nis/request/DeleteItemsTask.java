/*
 * Deletes the given items on the NIS server with one POST whose itemIdList parameter holds the IDs
 * joined by commas, and parses the reply into result. process() sets resultCode and returns true
 * on success. On either session error code it runs a LoginTask, blocks until its callback, and
 * stores the new token while returning false. onPostExecute() reports resultCode, the DeleteItems
 * code and result to the listener when one is set.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResDeleteItems;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.model.ApiResult.ResultCode;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DeleteItemsTask extends ApiTask {


    private ResDeleteItems result;
    /**
     * Set only by the success branch and by the login callback; a refreshed token leaves it false.
     */
    private boolean success = false;
    /**
     * IDs keep their list order in the joined parameter.
     */
    private List<String> itemIds;
    private LoginTask loginTask;



    public DeleteItemsTask(List<String> itemIds){
        this.itemIds = itemIds;
    }



    private Request buildRequest() throws MalformedURLException {
        HashMap<String, String> params = new HashMap<>();

        // カンマ区切りのアイテムIDリストを作成
        String itemIdListStr = null;
        // Example: IDs a, b and c give "a,b,c"; a single ID gives just that ID, and an empty list
        // leaves the string null.
        for(String itemId:itemIds){
            if(itemIdListStr == null) {
                itemIdListStr = itemId;
            } else {
                itemIdListStr += ","+itemId;
            }
        }
        params.put("itemIdList",itemIdListStr);

        HashMap<String, HashMap<String, String>> jsondata = new HashMap<>();
        // Posted under the DeleteItems key as one jsondata form field.
        jsondata.put("DeleteItems", params);

        FormBody formBody = new FormBody.Builder()
                .add("jsondata", new JSONObject(jsondata).toString())
                .build();

        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisCommonUrl())
                .post(formBody)
                .build();
    }



    @Override
    protected void onPostExecute() {
        if(listener != null) {
            String nisStatusCode = null;
            // The NIS code stays null when nothing was parsed or the reply lacks a DeleteItems
            // part.
            if(result!=null && result.getDeleteItems() != null) {
                nisStatusCode = result.getDeleteItems().getCode();
            }
            listener.onResult(resultCode, nisStatusCode, result);
        }
    }




    @Override
    protected boolean isRetryable() {
        return true;
    }






    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {

        Request request = buildRequest();
        final Response response = HttpClientHolder.getClient().newCall(request).execute();
        String json = readBody(response);
        AppLog.logDebugCompact(this, json);


        Gson parser = new Gson();
        result = parser.fromJson(json, ResDeleteItems.class);

        if (result.getStatus().equals(ResultCode.SUCCESS.getValue())) {
            resultCode = ResultCode.SUCCESS;
            success = true;
            AppLog.logVerbose(this, "process success");
            return success;

        } else if (result.getStatus().equals(ResultCode.ERROR_API.getValue())) {
            resultCode = ResultCode.ERROR_API;
            AppLog.logError(this, "API error");

            // Either session code triggers a re-login; other system error codes leave success
            // false with ERROR_API.
            if(result.getSystemError().getCode().equals("NSSYS00201") ||
                    result.getSystemError().getCode().equals("NSSYS00101")){

                final CountDownLatch findLatch = new CountDownLatch(1);
                loginTask = new LoginTask();
                // The lambda parameter resultCode hides the field, so the field is set through
                // this.resultCode on the enclosing task.
                loginTask.setListener((resultCode, resLogin) -> {
                    if (resultCode == ResultCode.SUCCESS) {
                        if (resLogin.getLogin().getCode().equals("NSSCS00001")) {
                            // Keeps the current NIS session data and replaces only the session
                            // token.
                            AuthSession authData = new AuthSession();
                            authData.setData(DataCache.getNisSession().getData());
                            authData.setSessionToken(resLogin.getLogin().getTokenId());;

                            DataCache.setNisSession(authData);
                        } else {
                            this.resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                            // Marks the call done, so process() returns true with the
                            // session-token error in resultCode.
                            success = true;
                        }
                    } else {
                        success = true;
                    }
                    findLatch.countDown();
                });
                loginTask.execute();
                // Blocks until the callback counts the latch down; may throw InterruptedException.
                findLatch.await();
            }


        } else {
            resultCode = ResultCode.ERROR_FATAL;
            AppLog.logError(this, "unknown Status Code:" + result.getStatus());
        }

        // False after a token refresh, for other API error codes and for an unknown status.
        return success;
    }




}
