/*
 * Part of the photo service stand-in (see PhotoServiceStub): the conf API, form posts to
 * /conf/api/NAME.do (apiKey, mdata, ...) answered with JSON {"statusCode":0,...}
 * (1 and an errorCode/faultCode when the request is refused), and GET GetUpdateStatus.do.
 */
package photoservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class ConfApi {

    /** Storage of the plans offered (megabytes): the free plan and the paid plan. */
    static final int FREE_PLAN_MB = 20000;
    /**
     * Sent as storageCapacity0 and storageCapacity2; GetProfile.do reports the free plan for every
     * account.
     */
    static final int PAID_PLAN_MB = 200000;

    private final State state;

    ConfApi(State state) {
        this.state = state;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = Http.form(exchange);
        JsonObject answer;
        synchronized (state) {
            answer = answer(name, form);
        }
        // Because the key and mdata checks come first, an unknown name reaches this 404 only with
        // a valid key and a known mdata; otherwise it is refused with statusCode 1.
        if (answer == null) {
            Http.send(exchange, 404, "text/plain", "no such conf request: " + name);
            return;
        }
        Http.send(exchange, 200, "application/json; charset=UTF-8", answer.toString());
    }

    private static JsonObject status(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("statusCode", code);
        return answer;
    }

    /**
     * Both fields carry the same code, so refused("E0002") gives
     * {"statusCode":1,"errorCode":"E0002","faultCode":"E0002"}.
     */
    private static JsonObject refused(String errorCode) {
        JsonObject answer = status(1);
        answer.addProperty("errorCode", errorCode);
        answer.addProperty("faultCode", errorCode);
        return answer;
    }

    private JsonObject answer(String name, Map<String, String> form) {
        // Checked before the key, so this answer has no statusCode and state.update alone decides
        // it.
        if (name.equals("GetUpdateStatus.do")) {
            // 1: the app is to check its version against the store; 0: nothing to do.
            JsonObject answer = new JsonObject();
            answer.addProperty("updateStatus", state.update ? "1" : "0");
            return answer;
        }
        if (!"mypt-android".equals(form.get("apiKey"))) {
            return refused("E0002");
        }
        switch (name) {
            case "GenerateDeviceUuid.do": {
                JsonObject answer = status(0);
                String uuid = java.util.UUID.randomUUID().toString();
                // Each call makes a fresh random id and keeps it in state.deviceUuids; nothing in
                // this class removes one.
                state.deviceUuids.add(uuid);
                answer.addProperty("deviceUuid", uuid);
                return answer;
            }
            case "GetStorageCapacity.do": {
                JsonObject answer = status(0);
                answer.addProperty("storageCapacity0", FREE_PLAN_MB);
                answer.addProperty("storageCapacity2", PAID_PLAN_MB);
                return answer;
            }
            default:
                break;
        }
        // The rest act for the account that the mdata names.
        if (!state.mdata.contains(form.get("mdata"))) {
            return refused("NSSYS01101");
        }
        switch (name) {
            case "CheckSoftTokenEnable.do": {
                JsonObject answer = status(0);
                answer.addProperty("softTokenEnableFlg", "0");
                return answer;
            }
            case "RefreshMdata.do": {
                JsonObject answer = status(0);
                answer.addProperty("mdata", state.refreshMdata(form.get("mdata")));
                return answer;
            }
            case "GetProfile.do": {
                JsonObject answer = status(0);
                answer.addProperty("fnUserId", state.userId);
                answer.addProperty("nickname", state.nickname);
                answer.addProperty("mailAddress", state.user);
                answer.addProperty("country", "US");
                answer.addProperty("language", "en");
                answer.addProperty("timeZone", "UTC");
                // Sent as a string here, while GetStorageCapacity.do sends the capacities as
                // numbers.
                answer.addProperty("storageCapacity", String.valueOf(FREE_PLAN_MB));
                answer.addProperty("accountType", 0);
                answer.addProperty("termsAgreeFlg", state.termsAgreed ? "1" : "0");
                // The paused flag goes out as itemDelFlg, "1" while paused; ResumeUserAccount.do
                // clears it.
                answer.addProperty("itemDelFlg", state.paused ? "1" : "0");
                return answer;
            }
            case "ResumeUserAccount.do":
                state.paused = false;
                return status(0);
            case "GetNoticeList.do":
                return notices();
            case "UpdateNoticeStatus.do": {
                // Several notices can change in one request; each field is set only when its key
                // was sent, so a request with just readStatus leaves newStatus and the delete flag
                // as they were. deleteFlag "1" marks a notice deleted and any other value restores
                // it, and a non-numeric newStatus or readStatus makes Integer.parseInt throw.
                List<String> ids = State.split(form.get("noticeId"));
                for (State.Notice notice : state.notices) {
                    if (ids.contains(notice.id)) {
                        if (form.containsKey("newStatus")) {
                            notice.newStatus = Integer.parseInt(form.get("newStatus"));
                        }
                        if (form.containsKey("readStatus")) {
                            notice.readStatus = Integer.parseInt(form.get("readStatus"));
                        }
                        if (form.containsKey("deleteFlag")) {
                            notice.deleted = "1".equals(form.get("deleteFlag")) ? 1 : 0;
                        }
                    }
                }
                JsonObject answer = status(0);
                answer.addProperty("faultCode", "");
                return answer;
            }
            case "SendShareMail.do":
                return Shares.sendMail(state, form);
            case "SendShareMailHistory.do":
                return Shares.mailHistory(state, form);
            default:
                return null;
        }
    }

    private JsonObject notices() {
        JsonArray site = new JsonArray();
        JsonArray mention = new JsonArray();
        JsonArray activity = new JsonArray();
        int newCount = 0;
        for (State.Notice notice : state.notices) {
            // Deleted notices are left out of the lists and of newCount.
            if (notice.deleted == 1) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("display", 1);
            json.addProperty("forward", notice.forward);
            json.addProperty("logicDeleteFlag", notice.deleted);
            json.addProperty("newStatus", notice.newStatus);
            json.addProperty("noticeDate", notice.date);
            json.addProperty("noticeType", notice.type);
            json.addProperty("noticeId", notice.id);
            json.addProperty("readStatus", notice.readStatus);
            json.addProperty("text", notice.text);
            json.addProperty("title", notice.title);
            (notice.type == 1 ? mention : notice.type == 2 ? activity : site).add(json);
            // newCount adds up newStatus over the notices shown, so three shown notices with
            // newStatus 1, 0 and 1 give 2.
            newCount += notice.newStatus;
        }
        JsonObject answer = status(0);
        answer.add("siteNotice", site);
        answer.add("mentionNotice", mention);
        answer.add("activityNotice", activity);
        answer.addProperty("newCount", newCount);
        return answer;
    }
}
