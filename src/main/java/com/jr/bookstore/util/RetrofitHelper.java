/*
 * Builds the app's single Retrofit instance and supplies a base callback for its calls. Requests
 * go through an OkHttp client that logs full bodies and waits up to 60 seconds to connect, read
 * and write. Request objects are written as plain UTF-8 JSON, while each response body is
 * URL-decoded, passed to AESOperator's decrypt and parsed by Gson into the declared type, such as
 * the ResponseEntity the callback expects. ResponseRightCallback then dismisses its loading dialog
 * and routes the result by HTTP outcome and entity status to onResponseRight or to the error
 * hooks.
 */
package com.jr.bookstore.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadingDialog;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.ResponseEntity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 封装Retrofit框架的请求
 */
public class RetrofitHelper {

    /**
     * Built lazily by the first create call and reused afterwards, so the base URL and converter
     * are fixed from then on.
     */
    private static Retrofit retrofit;

    /**
     * Streaming stops Retrofit from reading the whole file body into memory before the call
     * returns; the address passed through Url is used for that call in place of the base URL.
     */
    public interface DownloadRequest {
        @Streaming
        @GET
        Call<ResponseBody> download(@Url String fileUrl);
    }

    /**
     * 请求返回成功的回调
     *
     * @param <T> 指定响应数据的泛型
     */
    public abstract static class ResponseRightCallback<T> implements Callback<ResponseEntity<T>> {
        /**
         * Null when the no-argument constructor is used; then no toast or dialog is shown and only
         * the hooks run.
         */
        private Context context;
        /**
         * Set only when the Activity constructor asks for it, and nulled after the first dismissal
         * so it is dismissed at most once.
         */
        private LoadingDialog loadingDialog;

        public ResponseRightCallback() {
        }

        public ResponseRightCallback(Context context) {
            this.context = context;
        }

        public ResponseRightCallback(Activity activity, boolean showLoadingDialog) {
            this.context = activity;
            if (showLoadingDialog) {
                // The dialog appears as soon as the callback is constructed, before the request
                // runs, and stays until a response or failure arrives.
                this.loadingDialog = LoadingDialog.show(activity.getFragmentManager());
            }
        }

        @Override
        public void onResponse(@NonNull Call<ResponseEntity<T>> call, @NonNull Response<ResponseEntity<T>
                > response) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // An unsuccessful HTTP status is reported with the HTTP message and never reaches the
            // body and status checks below.
            if (!response.isSuccessful()) {
                Log.e("请求错误", response.message());
                if (context != null) {
                    Toast.makeText(context, "请求错误：" + response.message(), Toast.LENGTH_SHORT).show();
                }
                onResponseWrongOrError(response.message());
                return;
            }
            ResponseEntity<T> responseEntity = response.body();
            if (responseEntity == null) {
                Log.e("请求错误", "返回数据为空");
                if (context != null) {
                    Toast.makeText(context, "请求错误：返回数据为空", Toast.LENGTH_SHORT).show();
                }
                onResponseWrongOrError("返回数据为空");
                return;
            }
            Log.i("返回信息", responseEntity.getMsg());
            // Status 1 is success, 2 means the login expired, and any other value is an
            // application error; every path except 1 ends in onResponseWrongOrError.
            switch (responseEntity.getStatus()) {
                case 1:
                    onResponseRight(responseEntity);
                    break;
                case 2:// 登录已过期
                    Log.e("请求错误", responseEntity.getMsg());
                    // The user is marked signed out even when no context exists to show the
                    // dialog.
                    User.getInstance().setSignedIn(false);
                    if (context != null) {
                        // OK opens LoginActivity from the same context, while cancel only closes
                        // the dialog.
                        new AlertDialog.Builder(context)
                                .setMessage(responseEntity.getMsg())
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, (dialog, which) -> context.startActivity(new Intent(context, LoginActivity.class)))
                                .show();
                    }
                    onResponseWrongOrError(responseEntity.getMsg());
                    break;
                default:
                    Log.e("请求错误", responseEntity.getMsg());
                    if (context != null) {
                        // onResponseWrong is asked only when a context exists; returning true
                        // suppresses the default toast, and onResponseWrongOrError still runs
                        // afterwards.
                        if (!onResponseWrong(responseEntity.getStatus(), responseEntity.getMsg())) {
                            Toast.makeText(context, responseEntity.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    onResponseWrongOrError(responseEntity.getMsg());
                    break;
            }
        }

        /**
         * Reached on network errors and also when the converter throws, because convert turns
         * every failure into an IOException.
         */
        @Override
        public void onFailure(@NonNull Call<ResponseEntity<T>> call, @NonNull Throwable t) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            Log.e("请求失败", t.toString());
            if (context != null) {
                Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT).show();
            }
            onResponseWrongOrError(t.toString());
        }

        /**
         * 请求成功并且返回有数据的回调
         *
         * @param responseEntity 请求返回封装数据
         */
        public abstract void onResponseRight(@NonNull ResponseEntity<T> responseEntity);

        /**
         * 如果发生错误，执行该方法
         *
         * @param msg 错误信息
         */
        public void onResponseWrongOrError(String msg) {
        }

        /**
         * 请求数据有误，状态码不是1和2且context不为空时执行该方法
         *
         * @param status 状态码
         * @param msg    错误信息
         * @return 是否拦截该错误（默认为不拦截）
         */
        public boolean onResponseWrong(int status, String msg) {
            // The default of false keeps the standard toast.
            return false;
        }
    }

    /**
     * The first call builds the client and Retrofit, and later calls only create a new proxy from
     * the cached instance; Retrofit rejects a base URL that does not end in a slash.
     */
    public static <T> T create(Class<T> tClass) {
        if (retrofit == null) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            // At BODY level full bodies are logged, and the response logged here is still the
            // encoded, encrypted text, since decryption happens later in the converter.
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.addInterceptor(httpLoggingInterceptor);
            clientBuilder.connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS);

            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl())
                    .client(clientBuilder.build())
                    .addConverterFactory(CryptGsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(tClass);
    }

    /**
     * 地址是否指向本应用的服务器（扫码所得页码地址只在本服务器打开）
     */
    public static boolean isServerUrl(String url) {
        // Only hosts are compared, so any path on the same host matches whatever its scheme or
        // port; an unparsable url yields false.
        HttpUrl httpUrl = HttpUrl.parse(url);
        return httpUrl != null && httpUrl.host().equals(HttpUrl.get(baseUrl()).host());
    }

    /**
     * 服务器地址：系统属性 bookstore.server.url，未设置时为写在代码里的地址
     */
    private static String baseUrl() {
        // The property is read on every call, but create uses only the value present at its first
        // build; a set value must end with a slash, as Retrofit requires.
        return System.getProperty("bookstore.server.url", "http://api.server.example/digitalplatform-app-rest/");
    }

    /**
     * Returns a converter for every type, so all request and response bodies handled by this
     * factory pass through the steps below.
     */
    private static class CryptGsonConverterFactory extends Converter.Factory {
        private final Gson gson;

        static CryptGsonConverterFactory create() {
            return create(new Gson());
        }

        static CryptGsonConverterFactory create(Gson gson) {
            if (gson == null) {
                throw new NullPointerException("gson == null");
            }
            return new CryptGsonConverterFactory(gson);
        }

        private CryptGsonConverterFactory(Gson gson) {
            this.gson = gson;
        }

        @Override
        @Nullable
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new GsonResponseBodyConverter<>(gson, adapter);
        }

        @Override
        @Nullable
        public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                              Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations,
                                                              Retrofit retrofit) {
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new GsonRequestBodyConverter<>(gson, adapter);
        }

        class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
            private final Gson gson;
            private final TypeAdapter<T> adapter;

            GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
                this.gson = gson;
                this.adapter = adapter;
            }

            @Override
            public T convert(@NonNull ResponseBody value) throws IOException {
                try {
                    // The whole body is read as one string, URL-decoded as UTF-8 and then
                    // decrypted; the resulting plain text is the JSON the adapter reads.
                    String decodeBody = URLDecoder.decode(value.string(), "UTF-8");
                    String decryptStr = AESOperator.getInstance().decrypt(decodeBody);
                    // 解密后的数据含令牌与用户信息，只在调试时打开本标签的日志（setprop log.tag.RetrofitHelper DEBUG）才写入
                    if (Log.isLoggable("RetrofitHelper", Log.DEBUG)) {
                        Log.d("解密后的返回数据", decryptStr);
                        StringBuilder sb = new StringBuilder(decryptStr);
                        int cnt = 0;
                        // Example: 2500 characters are logged as two 1024-character slices tagged
                        // 0 and 1, then the last 452 characters under tag 2.
                        while (sb.length() > 1024) {
                            Log.e("=======" + cnt, sb.substring(0, 1024));
                            sb.delete(0, 1024);
                            cnt++;
                        }
                        Log.e("=======" + cnt, sb.toString());
                    }
                    JsonReader jsonReader = gson.newJsonReader(new StringReader(decryptStr));
                    return adapter.read(jsonReader);

                } catch (Exception e) {
                    // IOExceptions pass through unchanged, and any other failure, such as a Gson
                    // parse error, is wrapped so Retrofit reports it to onFailure.
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                } finally {
                    // Closing in finally releases the response body on both success and failure.
                    value.close();
                }
            }
        }

        class GsonRequestBodyConverter<F> implements Converter<F, RequestBody> {
            private final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
            private final Charset UTF_8 = Charset.forName("UTF-8");

            private final Gson gson;
            private final TypeAdapter<F> adapter;

            GsonRequestBodyConverter(Gson gson, TypeAdapter<F> adapter) {
                this.gson = gson;
                this.adapter = adapter;
            }

            @Override
            public RequestBody convert(@NonNull F value) throws IOException {
                // The adapter writes into an Okio buffer through a UTF-8 writer, and closing the
                // JsonWriter flushes it before the bytes become the body; no encryption is applied
                // on this side.
                Buffer buffer = new Buffer();
                Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
                JsonWriter jsonWriter = gson.newJsonWriter(writer);
                adapter.write(jsonWriter, value);
                jsonWriter.close();
                return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
            }
        }
    }
}
