package com.dralatec.store.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Network helpers.
 */
public class NetUtils {

    /**
     * Posts the given JSON to the given url.
     */
    public static HttpResponse post(JSONObject data, String url) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        StringEntity entity = new StringEntity(data.toString(), "UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);
        return httpClient.execute(httpPost);
    }
}
