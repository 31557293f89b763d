package ir.jallavan.rubinonew;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.api.RequestSendFileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileOutput;
import ir.jallavan.rubinonew.model.api.SendFileInput;
import ir.jallavan.rubinonew.model.api.SendFileOutput;
import ir.jallavan.rubinonew.network.ApiRequestRubinoRx;
import ir.velsavan.iptv.model.MessangerOutput;

/**
 * Upload calls of one profile: asking the server for an upload slot (requestSendFile) and sending
 * one chunk of bytes to the slot's upload url. Results arrive on the main thread. The request ids
 * it hands out are kept so that clear() can cancel what is still running.
 */
public class FileUtils {

    private final int currentAccount;
    private final ArrayList<Integer> requestIds = new ArrayList<>();
    private ApiRequestRubinoRx lastApi;

    public FileUtils(int currentAccount) {
        this.currentAccount = currentAccount;
    }

    public Observable<MessangerOutput<RequestSendFileOutput>> requestSendFileObservable(RequestSendFileInput input, ApiRequestRubinoRx apiRequestRubinoRx) {
        return apiRequestRubinoRx.requestSendFile(input);
    }

    /**
     * Returns the request id (0 when nothing could be sent, e.g. without a disposable).
     */
    public int requestSendFile(RequestSendFileInput input, final LoadListener<RequestSendFileOutput> listener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (compositeDisposable == null) {
            if (listener != null) {
                listener.onError(new Exception("requestSendFile: no disposable"));
            }
            return 0;
        }
        return subscribe(requestSendFileObservable(input, apiRequestRubinoRx), null, "requestSendFile", listener, compositeDisposable, apiRequestRubinoRx);
    }

    /**
     * Sends one chunk with the headers of {@code input} (part number, total parts, file id, hash)
     * to {@code input}'s upload url. The listener receives the server's answer for the chunk;
     * hash_file_receive is set once the last chunk has arrived.
     */
    public int uploadFile(byte[] bytes, SendFileInput input, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx, final LoadListener<SendFileOutput> listener) {
        Observable<MessangerOutput<SendFileOutput>> observable;
        try {
            observable = apiRequestRubinoRx.sendFile(input.getBaseUrl(), apiRequestRubinoRx.auth, bytes, input.getInputHeader());
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
            return 0;
        }
        return subscribe(observable, new SendFileOutput(), "sendFile", listener, compositeDisposable, apiRequestRubinoRx);
    }

    /**
     * Hands the answer to the listener on the main thread; an answer without data counts as
     * {@code emptyData}, or as an error when that is null.
     */
    private <T> int subscribe(Observable<MessangerOutput<T>> observable, T emptyData, String call, LoadListener<T> listener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        DisposableObserver<MessangerOutput<T>> observer = observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<T>>() {
                    @Override
                    public void onNext(MessangerOutput<T> output) {
                        if (listener == null) {
                            return;
                        }
                        T data = output == null ? null : output.data != null ? output.data : emptyData;
                        if (data == null) {
                            listener.onError(new Exception(call + ": empty answer"));
                        } else {
                            listener.onDidLoad(data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onError(e instanceof Exception ? (Exception) e : new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        if (compositeDisposable != null) {
            compositeDisposable.add(observer);
        }
        return keep(apiRequestRubinoRx, apiRequestRubinoRx.addRequest(observer));
    }

    private synchronized int keep(ApiRequestRubinoRx api, int id) {
        lastApi = api;
        requestIds.add(id);
        return id;
    }

    /**
     * Cancels the uploads this helper started; the same happens whether the profile is only left
     * or destroyed (sign out, profile removed), as nothing else is kept here.
     */
    public synchronized void clear(boolean isUserDestroy) {
        ApiRequestRubinoRx api = lastApi != null ? lastApi : ApiRequestRubinoRx.getInstance(currentAccount);
        for (Integer id : requestIds) {
            api.cancelRequest(id);
        }
        requestIds.clear();
        lastApi = null;
    }
}
