// Stand-in for the maker's market statistics logger (stubs/, see README): sales go to the
// log; getQuery builds a real form-encoded body.
package com.ape.apps.library;

import android.util.Log;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ApeMarketStatLogger {
    public void logSale(String price) {
        Log.d("ApeMarketStatLogger", "sale: " + price);
    }

    public static String getQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Pair pair : params) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8"));
            query.append('=');
            query.append(URLEncoder.encode(String.valueOf(pair.second), "UTF-8"));
        }
        return query.toString();
    }
}
