/*
 * Exposes each SudaApi endpoint as a static call that sends the request asynchronously and reports
 * to the given Retrofit callback. A single Retrofit client, built lazily in Holder, parses
 * responses with Gson into SudaResponse types. Every call except login reads the stored account
 * from AccountModel, so AccountModel.init must have run first. Those calls send the access token
 * in an Authorization header prefixed with Basic.
 */
package cn.welnetra.sudasignin.networks;

import android.util.Log;

import cn.welnetra.sudasignin.models.AccountModel;

import java.util.List;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class APIHelper {
    private static final String API_URL = "https://signin.example/";
    private SudaApi api;

    private APIHelper() {
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        this.api = retrofit.create(SudaApi.class);
    }

    public static void login(AccountModel.AccountPOJO account, Callback<SudaResponse.Login> callback) {
        // The whole stored account, password and device ID included, is the login body; the token
        // in the reply is not saved here.
        Holder.helper.api.login(account).enqueue(callback);
    }

    public static void signin(AccountModel.SignInPOJO signin, Callback<SudaResponse> callback) {
        AccountModel.AccountPOJO account = AccountModel.get().load();
        Holder.helper.api.singin("Basic "+account.accessToken, signin).enqueue(callback);
    }

    public static void getCourses(Callback<SudaResponse.Course> callback) {
        AccountModel.AccountPOJO account = AccountModel.get().load();
        // Only logs whether a token exists; the request is sent in both cases.
        Log.d("api","accessToken set=="+account.isLogin());
        Holder.helper.api.getCourses("Basic "+account.accessToken).enqueue(callback);
    }


    public static void getInfo(Callback<SudaResponse.Student> callback) {
        AccountModel.AccountPOJO account = AccountModel.get().load();
        Log.d("api","accessToken set=="+account.isLogin());
        Holder.helper.api.getInfo("Basic "+account.accessToken).enqueue(callback);
    }

    /**
     * id fills the {id} segment of the signhistory path.
     */
    public static void getSignHistory(Callback<List<SudaResponse.SignHistory>> callback,int id) {
        AccountModel.AccountPOJO account = AccountModel.get().load();
        Log.d("api","accessToken set=="+account.isLogin());
        Holder.helper.api.getSignHistory("Basic "+account.accessToken,id).enqueue(callback);
    }

    public static void getCurrentCourse(Callback<SudaResponse.CurrentCourse> callback) {
        AccountModel.AccountPOJO account = AccountModel.get().load();
        Log.d("api","accessToken set=="+account.isLogin());
        Holder.helper.api.getCurrentcourse("Basic "+account.accessToken).enqueue(callback);
    }


    private static class Holder {
        private static APIHelper helper = new APIHelper();
    }
}
