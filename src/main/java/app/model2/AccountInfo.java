/*
 * Holds a user account's profile, storage and consent flags, loaded from and written back to two
 * preference stores. The Context constructor reads most fields from the private preferences file
 * named by name. It reads userId and encryptedFnUserId from the application-wide store returned by
 * MyptApplication.getPreferences(), and save writes the same split back. The no-argument
 * constructor leaves fields at their defaults so the setters can fill them before save.
 */
package app.model2;

import android.content.Context;
import android.content.SharedPreferences;

import com.velviro.gadget.mypt.MyptApplication;

public class AccountInfo {

    /**
     * Set to 0 here and as the default in the preference read, so a new object and a store with no
     * accountType entry give the same value.
     */
    private int accountType = 0;
    private boolean activated;
    private boolean clmLinkageFlg;
    private String country;
    private String encryptedFnUserId;
    private boolean integratedIdFlg;
    private String language;
    private String nickname;
    private String registrationDate;
    private long storageSize;
    private boolean storageUpdateFlg;
    private boolean termsAgreeFlg;
    private boolean termsDisagreeFlg;
    private String timezone;
    private String userId;

    public AccountInfo() {
    }

    public AccountInfo(Context context, String name) {
        // Missing keys fall back to the default given in each get call: null for strings, 0 for
        // numbers, false for flags. A store with nothing saved yields an empty account rather than
        // an exception.
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences globalPreferences = MyptApplication.getPreferences();
        // The user ID comes from the application-wide store, not the named file, so every name
        // shares it; save must keep writing it to the same store and key.
        this.userId = globalPreferences.getString("UafnUserId", null);
        this.nickname = preferences.getString("nickname", null);
        this.language = preferences.getString("language", null);
        this.country = preferences.getString("country", null);
        this.timezone = preferences.getString("timezone", null);
        this.accountType = preferences.getInt("accountType", 0);
        this.storageSize = preferences.getLong("storageSize", 0L);
        this.storageUpdateFlg = preferences.getBoolean("storageUpdateFlg", false);
        this.termsAgreeFlg = preferences.getBoolean("termsAgreeFlg", false);
        this.encryptedFnUserId = globalPreferences.getString("encryptedFnUserId", null);
        this.registrationDate = preferences.getString("registrationDate", null);
        this.clmLinkageFlg = preferences.getBoolean("clmLinkageFlg", false);
        this.termsDisagreeFlg = preferences.getBoolean("termsDisagreeFlg", false);
        this.integratedIdFlg = preferences.getBoolean("integratedIdFlg", false);
        this.activated = preferences.getBoolean("activated", false);
    }

    public int getAccountType() {
        return accountType;
    }

    public String getCountry() {
        return country;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isClmLinkage() {
        return clmLinkageFlg;
    }

    public boolean isIntegratedId() {
        return integratedIdFlg;
    }

    public boolean isTermsAgreed() {
        return termsAgreeFlg;
    }

    public boolean isTermsDisagreed() {
        return termsDisagreeFlg;
    }

    public void setAccountType(int accountType) { this.accountType = accountType; }

    public void setActivated(boolean activated) { this.activated = activated; }

    public void setClmLinkage(boolean clmLinkage) { this.clmLinkageFlg = clmLinkage; }

    public void setCountry(String country) { this.country = country; }

    public void setEncryptedFnUserId(String encryptedFnUserId) { this.encryptedFnUserId = encryptedFnUserId; }

    public void setUserId(String userId) { this.userId = userId; }

    public void setIntegratedId(boolean integratedId) { this.integratedIdFlg = integratedId; }

    public void setLanguage(String language) { this.language = language; }

    public void setNickname(String nickname) { this.nickname = nickname; }

    public void setRegistrationDate(String registrationDate) { this.registrationDate = registrationDate; }

    public void setStorageSize(long storageSize) { this.storageSize = storageSize; }

    public void setStorageUpdateFlg(boolean storageUpdateFlg) { this.storageUpdateFlg = storageUpdateFlg; }

    public void setTermsAgreed(boolean termsAgreed) { this.termsAgreeFlg = termsAgreed; }

    public void setTermsDisagreed(boolean termsDisagreed) { this.termsDisagreeFlg = termsDisagreed; }

    public void setTimezone(String timezone) { this.timezone = timezone; }

    /**
     * Writes through two separate editors, and each apply queues its disk write on its own. The
     * named file and the application-wide store are therefore not updated as one unit.
     */
    public void save(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor globalEditor = MyptApplication.getPreferences().edit();
        SharedPreferences.Editor editor = preferences.edit();
        // Keys here must match the constructor's keys exactly or a saved value is not read back.
        // UafnUserId differs from the userInfoFnUserId key UserInfo uses in the same
        // application-wide store.
        globalEditor.putString("UafnUserId", this.userId);
        editor.putString("nickname", this.nickname);
        editor.putString("language", this.language);
        editor.putString("country", this.country);
        editor.putString("timezone", this.timezone);
        editor.putInt("accountType", this.accountType);
        editor.putLong("storageSize", this.storageSize);
        editor.putBoolean("storageUpdateFlg", this.storageUpdateFlg);
        editor.putBoolean("termsAgreeFlg", this.termsAgreeFlg);
        // Like the user ID, the encrypted ID goes to the application-wide store rather than the
        // named file.
        globalEditor.putString("encryptedFnUserId", this.encryptedFnUserId);
        editor.putString("registrationDate", this.registrationDate);
        editor.putBoolean("clmLinkageFlg", this.clmLinkageFlg);
        editor.putBoolean("termsDisagreeFlg", this.termsDisagreeFlg);
        editor.putBoolean("integratedIdFlg", this.integratedIdFlg);
        editor.putBoolean("activated", this.activated);
        editor.apply();
        globalEditor.apply();
    }
}
