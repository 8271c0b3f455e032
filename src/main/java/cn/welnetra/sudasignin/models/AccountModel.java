/*
 * Keeps the signed-in account as one in-memory AccountPOJO backed by a single SharedPreferences
 * entry holding the Base64 text of its Gson JSON. init must run once with a Context before
 * get().load() or save(), because both need the preferences opened there. Loading decodes and
 * parses the stored entry; when the entry is empty or will not parse, it is replaced by a fresh
 * account that holds only the device ID. APIHelper reads the access token from load() for each
 * request.
 */
package cn.welnetra.sudasignin.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class AccountModel {
    private static final String KEY_ACCOUNT = "suda_account";
    private static final String TAG = "AccountModel";
    /**
     * serializeNulls makes toString write unset fields as explicit nulls, so a saved account keeps
     * every key.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    private SharedPreferences msp;
    private AccountPOJO account;
    private String androidId;

    public static void init(Context context) {
        Holder.accountModel.create(context);
    }

    @SuppressLint("HardwareIds")
    private void create(Context context) {
        msp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);//device login id
        initAccount();
    }

    /**
     * When this returns, account is set either to the parsed record or, through save, to a new
     * one. The fallback also overwrites any stored entry that could not be parsed.
     */
    private void initAccount() {
        final String accountJson = msp.getString(KEY_ACCOUNT, null);
        if (!TextUtils.isEmpty(accountJson)) {
            final String decodeAccount = decode(accountJson);
            try {
                account = AccountPOJO.fromJson(decodeAccount);
                return;
            } catch (Exception e) {
                //ignore failed parsing json
            }
        }
        final AccountPOJO old = new AccountPOJO();
        old.deviceId = androidId;
        save(old);
    }

    public static AccountModel get() {
        return Holder.accountModel;
    }

    /**
     * Storage is read again only while nothing is cached, for example after clear(). The stored
     * empty string then leads initAccount to build and save a fresh account with just the device
     * ID.
     */
    public AccountPOJO load() {
        if (this.account == null) {
            initAccount();
        }
        return this.account;
    }

    public void save(AccountPOJO accountPOJO) {
        this.account = accountPOJO;
        // A null account is stored as an empty string rather than removed, and initAccount treats
        // that the same as a missing key.
        final String s = accountPOJO == null ? "" : encode(accountPOJO.toString());
        msp.edit().putString(KEY_ACCOUNT, s).apply();
    }

    public void clear() {
        save(null);
    }

    private static String encode(String string) {
        // Base64.DEFAULT wraps its output with line breaks, and decode accepts them; both
        // directions use the platform default charset.
        final byte[] bytes = Base64.encode(string.getBytes(), Base64.DEFAULT);
        return new String(bytes);
    }

    private static String decode(String string) {
        final byte[] bytes = Base64.decode(string.getBytes(), Base64.DEFAULT);
        return new String(bytes);
    }

    /**
     * Holder defers building the single instance until get or init first touches it.
     */
    private static class Holder {
        private static AccountModel accountModel = new AccountModel();
    }

    public static final class AccountPOJO {
        public long constId;
        public String deviceId;
        public String className;
        public String college;
        public String sno;
        public String sname;
        public String gender;
        public String password;
        public String accessToken;

        static AccountPOJO fromJson(String json) {
            return GSON.fromJson(json, AccountPOJO.class);
        }

        public boolean isLogin() {
            return accessToken != null && !TextUtils.isEmpty(accessToken);
        }

        @Override
        public String toString() {
            return GSON.toJson(this);
        }
    }

    public static final class SignInPOJO {
        public long constId;
    }

}
