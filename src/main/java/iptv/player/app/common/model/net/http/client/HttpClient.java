/*
 * Runs OkHttp calls on a client from IoHelper's builder and returns only successful responses,
 * which the caller must close. A response outside 200 to 299 is closed here and turned into an
 * HttpException carrying its status code.
 */
package iptv.player.app.common.model.net.http.client;

import com.quateren.www.quateren.model.io.IoHelper;
import com.quateren.www.quateren.model.io.exceptions.HttpException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs requests; an error status is thrown as an HttpException.
 */
public class HttpClient {

    public final OkHttpClient client = IoHelper.newClientBuilder().build();

    public Response execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new HttpException(response.code());
        }
        return response;
    }
}
