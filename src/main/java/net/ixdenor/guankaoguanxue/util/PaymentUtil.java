/*
 * Signs a Wxpay PayReq. Six request fields are joined as key=value& in key order, key=KEY is
 * appended, and the MD5 of that string comes from AppUtil.getMD5.
 */
package net.ixdenor.guankaoguanxue.util;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PaymentUtil {
  public static class Wxpay {
    public static final String KEY = "YOUR_WXPAY_API_KEY";
    public static final String PACKAGE_VALUE = "Sign=WXPay";

    public static String getSign(PayReq req) {
      // The TreeMap orders keys as appid, noncestr, package, partnerid, prepayid, timestamp. The
      // result is "appid=A&noncestr=N&…&timestamp=T&key=" + KEY, and a null field prints as
      // "null".
      SortedMap<String, String> dict = new TreeMap<String, String>();
      dict.put("appid", req.appId);
      dict.put("partnerid", req.partnerId);
      dict.put("prepayid", req.prepayId);
      dict.put("package", req.packageValue);
      dict.put("noncestr", req.nonceStr);
      dict.put("timestamp", req.timeStamp);

      StringBuilder signStr = new StringBuilder();
      for (Map.Entry entry : dict.entrySet()) {
        signStr.append(String.format("%1$s=%2$s&", entry.getKey(), entry.getValue()));
      }
      signStr.append(String.format("key=%s", KEY));
      return AppUtil.getMD5(signStr.toString());
    }
  }
}
