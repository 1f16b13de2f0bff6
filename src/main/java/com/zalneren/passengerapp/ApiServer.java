/*
 * Declares the HTTP endpoints the app calls through Retrofit, which generates the implementation
 * and turns each method into a Call run with execute or enqueue. Most methods take a full @Url
 * from the caller, so hosts and paths are built elsewhere, while fixed paths resolve against the
 * Retrofit base URL. Authenticated calls receive the Authorization value as a parameter.
 */
package com.zalneren.passengerapp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalneren.passengerapp.Login.FragementLogin;
import com.zalneren.passengerapp.gson.Result;
import com.zalneren.passengerapp.models.Category;
import com.zalneren.passengerapp.models.Clientes;
import com.zalneren.passengerapp.models.CustomModelList;
import com.zalneren.passengerapp.models.DriverDelete;
import com.zalneren.passengerapp.models.HistorialCarreras;
import com.zalneren.passengerapp.models.TipoVehiculo;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiServer {

    /**
     * The leading slash makes Retrofit resolve this path against the host of the base URL,
     * dropping any path the base URL carries.
     */
    @GET("/androidapp_version.txt")
    Call<JsonObject> getVersionApp();

    /**
     * If-Modified-Since lets the server skip resending an unchanged file; Retrofit leaves out a
     * header whose value is null.
     */
    @GET("/env-2.json")
    Call<Pantalla_Splash.EnvJson> getEnviroment(@Header("If-Modified-Since") String ifModifiedSince);

    @GET
    Call<JsonObject> getLatLngPlace(@Url String url);

    @GET
    Call<JsonObject> getAutoComplete(@Url String url);

    /**
     * When the caller sets Accept-Encoding, OkHttp no longer adds or undoes gzip itself, so the
     * value passed decides what bytes reach the converter.
     */
    @GET
    Call<JsonArray> getGroupInArea(@Url String url, @Header("Authorization") String authorization, @Header("Accept-Encoding") String acceptEncoding);

    @GET("/maps/api/geocode/json")
    Call<JsonObject> getReversedGeocode(@Query("latlng") String latlng, @Query("key") String key);

    @GET
    Call<JsonObject> getVehicleInformation(@Url String url, @Header("Authorization") String authorization);

    @GET
    Call<JsonObject> getDriverInformation(@Url String url, @Header("Authorization") String authorization);

    @GET
    Call<JsonObject> getSessionTaxi(@Url String url, @Header("Authorization") String authorization);

    /**
     * If-None-Match carries an earlier ETag so the server can report the list as unchanged instead
     * of resending it.
     */
    @GET
    Call<CustomModelList> getFrecuentPlaceList(@Url String url, @Header("Authorization") String authorization,
                                               @Header("If-None-Match") String ifNoneMatch);

    /**
     * The list object is serialized by the configured converter; the reply is read as a generic
     * JsonObject.
     */
    @PUT
    Call<JsonObject> putFrecuentList(@Url String url, @Header("Authorization") String authorization,  @Body CustomModelList frecuentList);

    @GET
    Call<JsonObject> getDetailRoute(@Url String url);

    @GET
    Call<HistorialCarreras> getCheckLastRide(@Url String url, @Header("Authorization") String authorization);

    @GET
    Call<Result> getFindPosition(@Url String url);

    /**
     * A ResponseBody result skips conversion, so the caller must close or fully read it to release
     * the connection.
     */
    @POST
    Call<ResponseBody> addTolist(@Url String url, @Header("Authorization") String authorization, @Body DriverDelete driver);

    @POST
    Call<ResponseBody> removerTaxiFromList(@Url String url, @Header("Authorization") String authorization,  @Body DriverDelete driver);

    @GET
    Call<Category> getCategories(@Url String url, @Header("Authorization") String authorization, @Header("If-None-Match") String ifNoneMatch);

    @GET
    Call<Clientes> getClienteMe(@Url String url,
                                @Header("Authorization") String authorization,
                                @Header("If-None-Match") String etag, @Header("Accept-Encoding") String acceptEncoding);

    @GET
    Call<Clientes> getClientInfo(@Url String url,
                                 @Header("Authorization") String authorization,
                                 @Header("If-None-Match") String etag);

    @GET
    Call<ArrayList<TipoVehiculo>> getTypeVehicles(@Url String url,
                                                  @Header("Authorization") String authorization,
                                                  @Header("If-None-Match") String etag);


    @POST
    Call<ResponseBody> logOut(@Url String url, @Header("Authorization") String authorization);


    /**
     * This static header is sent as written; the same class serves as request body and response
     * type.
     */
    @Headers({"Accept: aplication/json"})
    @POST
    Call<FragementLogin.LoginResultYovoy> login(@Url String url, @Body FragementLogin.LoginResultYovoy loginResult);

    @POST
    Call<ResponseBody> sendEmailClaimGroup(@Url String url, @Header("Authorization") String authorization, @Body MensajePiquera.Message message);

    /**
     * Retrofit reads the generic element type from this signature, so the converter can build the
     * typed list.
     */
    @GET
    Call<ArrayList<Fragment_HistorialCarreras.RideRecord>> getRidesHistory(@Url String url, @Header("Authorization") String authorization);

    @POST
    Call<ResponseBody> sendEmailClient(@Url String url, @Header("Authorization") String authorization);

}
