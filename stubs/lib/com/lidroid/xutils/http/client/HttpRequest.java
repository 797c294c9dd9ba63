/* Stand-in for xUtils' HttpRequest (see com.lidroid.xutils.HttpUtils): only the method names. */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        POST
    }
}
