/*
 * Sends OkHttp requests asynchronously and carries a cookie session for one configured domain,
 * using the Android `CookieManager` as the cookie store. Every `call` and `runAfterSession`
 * overload ends in the five-argument `_enqueue`. `_enqueue` builds a new client for that request,
 * attaches the stored session cookies through an interceptor, and turns a given body into a POST.
 * On each response, every `Set-Cookie` header is saved under the session domain, so the next
 * request sends it back. Listeners receive the OkHttp `Call` and `Response` from OkHttp's
 * callback, which runs off the main thread.
 */
package com.dorlero.android.lib.template;

import android.content.Context;
import android.webkit.CookieManager;

import com.dorlero.libdoyacutils.DYLegacyLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;


/**
 * 같은 도메인 주소에 대한 요청 간에는 세션을 물고가는 처리.
 *
 * - 응답의 Set-Cookie 값을 읽어서 쿠키 저장소에 담아두고, 이후 요청에는 저장된 쿠키를 붙인다.
 * - runAfterSession 은 빈 주소에 요청을 날려서 세션을 획득한다.
 *
 * 안드로이드 쿠키 저장소에서 쿠키를 획득할 때 도메인을 주의해야 한다.
 */
public class SessionNetworker {
    private static final String TAG = "SessionNetworker";
    /**
     * Created lazily by `getInstance`, so the `Context` passed on the first call is the one kept
     * for later callers.
     */
    private static SessionNetworker mInstance;

    private Context mContext;


    /** queue empty url */
    private String mEmptyUrl;
    private String sessionDomain;


    public SessionNetworker(Context context) {
        mContext = context;

        // The domain and path resources are joined with nothing between them, so one of them must
        // supply the separating slash.
        mEmptyUrl = context.getString(R.string.domain) + context.getString(R.string.url__empty);
        // Key for both reading cookies before a request and storing every `Set-Cookie` value after
        // a response.
        sessionDomain = context.getString(R.string.domain);
    }

    public static SessionNetworker getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SessionNetworker(context);
        }

        return mInstance;
    }

    /**
     * The interceptor is added only if a cookie exists when the client is built. It reads the
     * cookie again for each request, so a cookie updated later is still the one sent.
     */
    public static void addDomainCookie(OkHttpClient.Builder builder, final String domain) {

        String cookie = CookieManager.getInstance().getCookie(domain);
        DYLegacyLog.e(TAG, "addDomainCookie::domain=" + domain);
        DYLegacyLog.e(TAG, "addDomainCookie::hasCookie=" + (cookie != null));

        if (cookie == null) {
            return;
        }

        builder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {

                String currentCookie = CookieManager.getInstance().getCookie(domain);

                okhttp3.Request.Builder requestBuilder = chain.request().newBuilder();
                if (currentCookie != null) {
                    // `addHeader` appends, so a request that already carries a `Cookie` header
                    // ends up with two.
                    requestBuilder.addHeader("Cookie", currentCookie);
                }

                return chain.proceed(requestBuilder.build());
            }
        });
    }

    public interface OnFailureListener {
        void onFailure(Call call, IOException e);
    }
    public interface OnResponseListener {
        void onResponse(Call call, Response response);
    }

    /**
     * String-only overloads build a plain request with no body, which OkHttp sends as GET.
     */
    public void call(String url) {
        _enqueue(url, null, null, null);
    }

    public void call(String url, OnResponseListener responseCall) {
        _enqueue(url, null, responseCall, null);
    }

    public void call(String url, OnResponseListener responseCall, OnFailureListener failureListener) {
        _enqueue(url, null, responseCall, failureListener);
    }

    /**
     * When a `Request` is given, its URL string is only used for logging, and its method and
     * headers are kept because no body is passed.
     */
    public void call(Request request) {
        _enqueue(request.url().toString(), request, null, null, null);
    }

    public void call(Request request, OnResponseListener responseCall) {
        _enqueue(request.url().toString(), request, null, responseCall, null);
    }

    public void call(Request request, OnResponseListener responseCall, OnFailureListener failureListener) {
        _enqueue(request.url().toString(), request, null, responseCall, failureListener);
    }

    /**
     * A non-null body makes `_enqueue` send the request as POST.
     */
    public void call(String url, RequestBody requestBody) {
        _enqueue(url, requestBody, null, null);
    }

    public void call(String url, RequestBody requestBody, OnResponseListener responseCall) {
        _enqueue(url, requestBody, responseCall, null);
    }

    public void call(String url, RequestBody requestBody, OnResponseListener responseCall, OnFailureListener failureListener) {
        _enqueue(url, requestBody, responseCall, failureListener);
    }

    // 빈 주소로 호출해서 세션도 획득하면서 응답도 획득함.
    public void runAfterSession(OnResponseListener responseListener) {
        runAfterSession(responseListener, null);
    }

    // 빈 주소로 호출해서 세션도 획득하면서 응답도 획득함.
    public void runAfterSession(final OnResponseListener responseListener, final OnFailureListener failureListener) {
        // The wrapper closes the response when no listener is given, so the connection is released
        // either way.
        _enqueue(mEmptyUrl, null, new OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if (responseListener != null) {
                    responseListener.onResponse(call, response);
                } else {
                    response.close();
                }
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures of the session request are recorded in Crashlytics before the caller's
                // listener, if any, is told.
                FirebaseCrashlytics.getInstance().recordException(e);
                if (failureListener != null) {
                    failureListener.onFailure(call, e);
                }
            }
        });
    }



    /**
     * Short form for URL-based calls, which have no prepared `Request`.
     */
    private void _enqueue(String url, RequestBody requestBody, final OnResponseListener responseCall, final OnFailureListener failureListener) {
        _enqueue(url, null, requestBody, responseCall, failureListener);
    }

    private void _enqueue(String url, Request request, RequestBody requestBody, final OnResponseListener responseCall, final OnFailureListener failureListener) {
        DYLegacyLog.d(TAG, "_enqueue() called with url=" + url);
        CookieManager cookieManager = CookieManager.getInstance();
        // Turns on cookie acceptance for the shared store before each request.
        cookieManager.setAcceptCookie(true);

        // Each request gets its own client, so the cookie interceptor from one request never
        // attaches to another.
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        if (cookieManager.getCookie(sessionDomain) != null) {
            SessionNetworker.addDomainCookie(builder, sessionDomain);
        }
        OkHttpClient client = builder.build();

        if(request==null){
            // With no prepared request, a bare request is built from the URL, for example
            // `mEmptyUrl` in `runAfterSession`.
            request = new Request.Builder()
                    .url(url)
                    .build();
        }
        final Request finalRequest;
        if (requestBody != null) {
            // `post` replaces the method of the request, so a given `Request` plus a body always
            // goes out as POST.
            finalRequest = request.newBuilder().post(requestBody).build();
        } else {
            finalRequest = request;
        }
        client.newCall(finalRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged here and then forwarded; a null listener means the
                // error goes nowhere else.
                DYLegacyLog.e(TAG, "onFailure!!!!!!!!!");
                DYLegacyLog.e(TAG, e.getMessage(), e);
                DYLegacyLog.e(TAG, finalRequest.url().toString());
                if (failureListener != null) {
                    failureListener.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DYLegacyLog.e(TAG, "onResponse!!!!!!!!!");
                DYLegacyLog.e(TAG, "call.request().header() ==>>hasAuthorization=" + (call.request().header("Authorization") != null));

                // This lookup feeds only the presence log on the next line; it is not used to
                // build any request.
                String cookie = CookieManager.getInstance().getCookie("https://www.app-host.example");
                DYLegacyLog.e(TAG, "onResponse::hasCookie=" + (cookie != null));

                // Each Set-Cookie value is stored under sessionDomain whatever url answered.
                for (String setCookie : response.headers("Set-Cookie")) {
                    DYLegacyLog.e(TAG, "setCookie received");
                    // Several `Set-Cookie` headers in one response are stored one after another,
                    // each under `sessionDomain`.
                    cookieManager.setCookie(sessionDomain, setCookie);
                }

                // The response is handed over still open, so the listener owns it and must read or
                // close the body. Without a listener it is closed here.
                if (responseCall != null) {
                    responseCall.onResponse(call, response);
                } else {
                    response.close();
                }
            }
        });
    }


}
