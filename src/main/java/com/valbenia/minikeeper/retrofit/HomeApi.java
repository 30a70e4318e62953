/*
 * Retrofit declaration of one POST to "DWTAPI/" sending a JSON array of DataBean, with the key in
 * the DWTKEY header, and returning a JSON array of ResultBean.
 */
package com.valbenia.minikeeper.retrofit;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface HomeApi {

    @POST("DWTAPI/")
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    Call<List<ResultBean>> uploadData(@Header("DWTKEY") String key, @Body List<DataBean> beans);
}
