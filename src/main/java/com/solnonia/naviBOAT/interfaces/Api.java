/*
 * Declares the HTTP endpoints the app calls through Retrofit, which builds the implementation and
 * returns a Call for each method; the request runs only when that Call is executed or enqueued.
 * Replies are converted into the model classes, a Gson JsonObject, an Integer or a raw
 * ResponseBody. Paths that start with a slash resolve from the host root of the base URL, while
 * the others are appended to the base URL's path. Calls that need login pass the Authorization
 * header value exactly as given, so the caller must supply any scheme prefix.
 */
package com.solnonia.naviBOAT.interfaces;

import com.google.gson.JsonObject;
import com.solnonia.naviBOAT.model.FirmwareDevices;
import com.solnonia.naviBOAT.model.JsonResponse;
import com.solnonia.naviBOAT.model.NaviPoints;
import com.solnonia.naviBOAT.model.PegsVal;
import com.solnonia.naviBOAT.model.RegisterResponse;
import com.solnonia.naviBOAT.model.SubscriptionUsers;
import com.solnonia.naviBOAT.model.UserLogin;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface Api {

    /**
     * The username goes both into the query string and into the form body. The query copy is
     * unescaped because encoded is true, so the caller must percent-encode characters such as @ or
     * & in it.
     */
    @FormUrlEncoded
    @POST("/wp-json/jwt-auth/v1/token")
    Call<UserLogin> getToken(@Query(value = "username", encoded = true) String username,
                             @Query(value = "device", encoded = true) String device,
                             @Field("username") String usernameField,
                             @Field("password") String passwordField);

    /**
     * The body is converted to an Integer, so a reply that is not a bare number fails conversion
     * and reaches the callback as a failure.
     */
    @GET("auth/ue.php")
    Call<Integer> userExists(@Query(value = "email", encoded = true) String email);

    /**
     * The email form field is marked encoded, so it is sent exactly as passed rather than
     * form-encoded; the token field is encoded normally.
     */
    @FormUrlEncoded
    @POST("auth/fb_token_validate.php")
    Call<JsonObject> checkValidateTokenFB(@Field("token") String token, @Field(value = "email", encoded = true) String email);

    @FormUrlEncoded
    @POST("auth/google_token_validate.php")
    Call<JsonObject> checkValidateTokenGoogle(@Field("token") String token, @Field(value = "email", encoded = true) String email);

    /**
     * addUserPonton and updateSubscription both post to users.php; the server can tell them apart
     * only by the act query and action field values the caller passes.
     */
    @FormUrlEncoded
    @POST("users.php")
    Call<SubscriptionUsers> addUserPonton(@Query(value = "act", encoded = true) String act,
                                          @Query(value = "username", encoded = true) String username,
                                          @Field("action") String action,
                                          @Field("type_device") String type_device,
                                          @Field("id_device") String id_device,
                                          @Field("id_nav_device") String id_nav_device,
                                          @Field("email") String email,
                                          @Field("is_trial") Integer is_trial,
                                          @Header("Authorization") String token);

    @FormUrlEncoded
    @POST("users.php")
    Call<SubscriptionUsers> updateSubscription(@Query(value = "act", encoded = true) String act,
                                               @Query(value = "username", encoded = true) String username,
                                               @Field("action") String action,
                                               @Field("email") String email,
                                               @Field("is_trial") Integer is_trial,
                                               @Field("id_nav_device") String id_nav_device,
                                               @Header("Authorization") String token);

    /**
     * Here action is a query parameter without the encoded flag, so Retrofit percent-encodes it,
     * unlike username.
     */
    @GET("users.php")
    Call<SubscriptionUsers> getUserInfoPonton(@Query("action") String action,
                                              @Query(value = "username", encoded = true) String username,
                                              @Header("Authorization") String token);


    @FormUrlEncoded
    @POST("auth.php")
    Call<PegsVal> getPegsData(
            @Query(value = "username", encoded = true)String user_login,
            @Field("username")String username,
            @Field("password")String password,
            @Field("user_type")String user_type
    );

    /**
     * The raw ResponseBody is handed back unread, and whoever receives it must read or close it to
     * release the connection.
     */
    @FormUrlEncoded
    @POST("tracks.php")
    Call<ResponseBody> sendTrackToArena(
                @Query(value = "owner_user", encoded = true)String owner_user,
                @Field("username")String username,
                @Field("password")String password,
                @Field("coordinates")String coordinates,
                @Field("id_device")Integer id_device
    );

    /**
     * A null idEvent makes Retrofit leave out the id_event parameter.
     */
    @GET("tracks.php")
    Call<ResponseBody> getTrackArena(
            @Query("id_event") Integer idEvent
    );

    /**
     * The whole report text travels unescaped in the URL, so the caller must encode it and keep it
     * within URL length limits.
     */
    @POST("/report")
    Call<JsonResponse> sendReport(@Query(value = "txt", encoded = true)String txt);


    /**
     * Posts to the host root, ignoring any path in the base URL.
     */
    @FormUrlEncoded
    @POST("/")
    Call<FirmwareDevices> checkFirmware(@Field("apiKey") String apiKey, @Field("apiToken") String apiToken,@Field("query") String query,@Field("params") String params);

    /**
     * No form body is declared, so all data goes in the query and the header; each Double is
     * written in its toString form, so 2.0 is sent as "2.0".
     */
    @POST("/wp-json/jwt-auth/v1/token/validate")
    Call<JsonResponse> checkValidateToken(@Query(value = "username", encoded = true)String username,
                                          @Query(value = "device", encoded = true)String device,
                                          @Query(value = "rx_board", encoded = true)Double rx_board,
                                          @Query(value = "rx_firmware", encoded = true)Double rx_firmware,
                                          @Query(value = "app", encoded = true)String app,@Header("Authorization") String token);

    @GET("/wp-json/navipoints/navi_list")
    Call<List<NaviPoints>> listNavipoints(@Header("Authorization") String token);

    @FormUrlEncoded
    @POST("/wp-json/navipoints/navi_create")
    Call<NaviPoints.Response> createNavipoints(@Header("Authorization") String token,
                                               @Field("collection_name") String collection_name,
                                               @Field("geojeson") String geojeson,
                                               @Field("sum_control") String sum_control,
                                               @Field("collection_id") String collection_id,
                                               @Field("status") String status);

    /**
     * Edits the record with the given id and, unlike createNavipoints, parses the reply as a
     * NaviPoints instead of NaviPoints.Response.
     */
    @FormUrlEncoded
    @POST("/wp-json/navipoints/navi_edit")
    Call<NaviPoints> editNavipoints(@Header("Authorization") String token,
                                               @Field("id") Integer id,
                                               @Field("collection_name") String collection_name,
                                               @Field("geojeson") String geojeson,
                                               @Field("sum_control") String sum_control,
                                               @Field("collection_id") String collection_id,
                                    @Field("status") String status);

    /**
     * Needs no Authorization header; the reply's data may be an object or a list, and
     * RegisterResponse.getMessage handles both.
     */
    @FormUrlEncoded
    @POST("/wp-json/navipoints/user_create")
    Call<RegisterResponse> registerUser(@Field("email") String email,
                                               @Field("password") String password,
                                               @Field("login") String login,
                                               @Field("first_name") String firstName,
                                               @Field("last_name") String lastName,
                                        @Field("display_name") String displayName
                                 );
}
