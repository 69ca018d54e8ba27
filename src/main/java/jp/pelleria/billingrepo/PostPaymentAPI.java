/*
 * Retrofit interface that posts signed payment data as a form to the server, with the session
 * passed in the Cookie header.
 */
package jp.pelleria.billingrepo;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

public interface PostPaymentAPI {
    /**
     * The call is cold and sends nothing until subscribed; the four values are sent as form fields
     * or header as named.
     */
    @FormUrlEncoded
    @POST("submit/google-payment")
    Observable<PostPaymentApiResponse> save(
            @Header("Cookie") String sessionId,
            @Field("signedData") String signedData,
            @Field("signature") String signature,
            @Field("bonusId") int bonusId
    );
}
