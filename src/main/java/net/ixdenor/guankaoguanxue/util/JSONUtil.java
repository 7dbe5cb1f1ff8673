/*
 * Shared JSON helpers: UTF-8 URL form encoding and decoding, turning a JSONArray into a list of
 * objects, and constants for the date format and page size.
 */
package net.ixdenor.guankaoguanxue.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
  public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
  public static final int PAGE_SIZE = 10;

  /**
   * Form encoding: "a b/c" becomes "a+b%2Fc". It returns null only if UTF-8 is unsupported.
   */
  public static String encodeURI(String url) {
    String result = null;
    try {
      result = URLEncoder.encode(url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    return result;
  }

  public static String decodeURI(String url) {
    String result = null;
    try {
      result = URLDecoder.decode(url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    return result;
  }

  /**
   * Elements that are not objects become null entries, which keeps the indexes aligned with the
   * array.
   */
  public static List<JSONObject> toList(JSONArray json) {
    List<JSONObject> list = new ArrayList<JSONObject>(json.length());
    for (int i = 0; i < json.length(); i++) {
      list.add(json.optJSONObject(i));
    }
    return list;
  }
}
