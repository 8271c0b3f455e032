/*
 * Covers two account paths: getInfo sends the stored token as a Basic Authorization header through
 * the tunnel and hands back the parsed student, and a saved login still loads after
 * AccountModel.init runs again while clear leaves the account logged out.
 */
package cn.welnetra.sudasignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.welnetra.sudasignin.models.AccountModel;
import cn.welnetra.sudasignin.networks.APIHelper;
import cn.welnetra.sudasignin.networks.SudaResponse;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiAndAccountTest extends AppTestBase {
    private SudaResponse.Student student;

    @Test
    public void getInfoReturnsLoggedInStudent() throws Exception {
        // Queued before the request, since the dispatcher looks replies up by URL when the request
        // arrives.
        respond("student", "{\"sno\":\"1527405001\",\"sname\":\"张三\",\"college\":\"计算机学院\"}");
        logIn("1527405001");
        APIHelper.getInfo(new Callback<SudaResponse.Student>() {
            @Override
            public void onResponse(Call<SudaResponse.Student> call, Response<SudaResponse.Student> response) {
                student = response.body();
            }

            @Override
            public void onFailure(Call<SudaResponse.Student> call, Throwable t) {
            }
        });
        // Retrofit hands the reply to the main looper, which only runs while idleUntil advances
        // it.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return student != null;
            }
        });
        assertEquals("张三", student.sname);
        // takeRequest skips the proxy CONNECT, so this is the request sent inside the TLS tunnel,
        // with a path-only request line and the code's host in the Host header.
        RecordedRequest request = takeRequest();
        assertEquals("GET /student HTTP/1.1", request.getRequestLine());
        assertEquals("signin.example", request.getHeader("Host"));
        assertEquals("Basic token-1527405001", request.getHeader("Authorization"));
    }

    @Test
    public void savedAccountSurvivesRestartAndClearLogsOut() {
        logIn("1527405001");
        // The token and number are expected to load again after init runs a second time, as after
        // a restart.
        AccountModel.init(RuntimeEnvironment.getApplication());
        assertEquals("token-1527405001", AccountModel.get().load().accessToken);
        assertEquals("1527405001", AccountModel.get().load().sno);
        AccountModel.get().clear();
        // After clear and another init, the account must read as logged out with no student
        // number.
        AccountModel.init(RuntimeEnvironment.getApplication());
        assertFalse(AccountModel.get().load().isLogin());
        assertNull(AccountModel.get().load().sno);
    }
}
