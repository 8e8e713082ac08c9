/*
 * Retrofit GET endpoints returning raw bodies as String; the second and third methods take their
 * full request URL as the argument.
 */
package com.fentevik.soko.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface IFireBaseAPI {

    @GET("/users.json")
    Call<String> getAllUsersAsJsonString();

    @GET()
    Call<String> getSingleUserByEmail(@Url String email);

    @GET()
    Call<String> getUserFriendsListAsJsonString(@Url String friends);
}
