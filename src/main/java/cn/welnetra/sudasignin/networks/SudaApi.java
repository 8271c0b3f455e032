/*
 * Declares the HTTP endpoints that Retrofit turns into Call objects for APIHelper, each path
 * resolved against the base URL set there.
 */
package cn.welnetra.sudasignin.networks;

import cn.welnetra.sudasignin.models.AccountModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface SudaApi {
    @POST("login")
    Call<SudaResponse.Login> login(@Body AccountModel.AccountPOJO body);

    @POST("signin")
    Call<SudaResponse> singin(@Header("Authorization") String accessToken,@Body AccountModel.SignInPOJO body);

    @GET("studentcourses")
    Call<SudaResponse.Course> getCourses(@Header("Authorization") String accessToken);

    @GET("student")
    Call<SudaResponse.Student> getInfo(@Header("Authorization") String accessToken);

    /**
     * The reply is parsed as a JSON array of entries rather than as one object.
     */
    @GET("signhistory/{id}")
    Call<List<SudaResponse.SignHistory>> getSignHistory(@Header("Authorization") String accessToken,@Path("id") int id);

    @GET("currentcourse")
    Call<SudaResponse.CurrentCourse> getCurrentcourse(@Header("Authorization") String accessToken);

}
