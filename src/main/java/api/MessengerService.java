package api;

import io.reactivex.Observable;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.MessengerInput;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The messenger API as Retrofit calls it: every method is a POST of the envelope to the base url.
 */
public interface MessengerService {

    @POST(".")
    Observable<MessangerOutput> sendRequest(@Body MessengerInput input);
}
