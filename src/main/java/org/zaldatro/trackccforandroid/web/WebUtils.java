/*
 * Builds web-service URLs from a domain stored in the app's shared preferences, and reports client
 * errors back to the server. getWsDomain falls back to the production site, and every URL helper
 * derives from it through getWebServiceUrl, so setWsDomain changes the target of all later
 * requests. urlForMethod and urlForUserMethod append the app version (and, for user calls, the
 * URL-encoded account credentials) before escaping the whole string with Uri.encode. postException
 * sends a log only when a network is available, the current user is not a sample user, and the
 * message matches none of the ignorable errors.
 */
package org.zaldatro.trackccforandroid.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.User;

public class WebUtils
{
  /**
   * Each domain ends with '/', so getResourceDomain and getWebServiceUrl append their paths
   * directly with no separator.
   */
  public static final String productionDomain = "https://www.classapp.example/";
  public static final String stageDomain = "https://stage-www.classapp.example/";
  public static final String devDomain = "https://dev-www.classapp.example/";

  public static final String productionWebService = "https://api.classapp.example/classapi/";
  public static final String stageWebService = "https://stage-api.classapp.example/classapi/";
  public static final String devWebService = "https://dev-api.classapp.example/classapi/";

  public static String getWsDomain()
  {
    SharedPreferences prefs = App.getInstance().getPreferences();
    String prod = WebUtils.productionDomain;
    // With no stored value the production domain is returned, so isDevDomain and isStageDomain are
    // false until setWsDomain is called.
    return prefs.getString("WsDomain", prod);
  }

  public static void setWsDomain(String domain)
  {
    SharedPreferences prefs = App.getInstance().getPreferences();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("WsDomain", domain);
    // commit writes to storage before returning rather than in the background.
    editor.commit();
  }

  public static String getResourceDomain()
  {
    String d = getWsDomain();
    return d + "resources/";
  }

  public static boolean isDevDomain()
  {
    String domain = getWsDomain();
    return domain.equalsIgnoreCase(devDomain);
  }

  public static boolean isStageDomain()
  {
    String domain = getWsDomain();
    return domain.equalsIgnoreCase(stageDomain);
  }

  public static String getWebServiceUrl()
  {
    String domain = getWsDomain();
    if (domain.equalsIgnoreCase(devDomain))
      return devWebService;
    else if (domain.equalsIgnoreCase(stageDomain))
      return stageWebService;
    else if (!domain.equalsIgnoreCase(productionDomain))
      return domain + "classapi/";
    return productionWebService;
  }

  public static String urlForMethod(String methodName, String... params)
  {
    return urlForMethod(methodName, null, params);
  }

  public static String urlForMethod(String methodName, String beforeArgs, String... params)
  {
    // For methodName 'M', beforeArgs 'a=1' and params 'b=2', the string before encoding is the
    // service URL followed by 'M?productversion=<version>&a=1&b=2'; empty beforeArgs and null
    // params add nothing.
    StringBuilder sb = new StringBuilder(WebUtils.getWebServiceUrl());
    sb.append(methodName);
    sb.append(String.format("?productversion=%s", App.appVersion));
    if (!TextUtils.isEmpty(beforeArgs))
      sb.append("&" + beforeArgs);
    if (params != null)
    {
      for (String s : params)
        sb.append("&" + s);
    }
    // Uri.encode keeps the characters in ALLOWED_URI_CHARS, so query separators and existing %
    // escapes survive while spaces and other characters are percent-encoded.
    return Uri.encode(sb.toString(), ALLOWED_URI_CHARS);
  }

  public static String urlForUserMethod(String methodName)
  {
    String method;
    method = WebUtils.getWebServiceUrl();
    method += methodName;
    String email = App.getInstance().getAccountName();
    String password = App.getInstance().getAccountPassword();
    // Credentials are URL-encoded first, so an '&' or '=' inside them becomes a %-escape that the
    // later Uri.encode leaves alone and cannot split the query.
    method += String.format("?productversion=%s&EmailAddress=%s&Password=%s", App.appVersion,
        email == null ? null : URLEncode(email), password == null ? null : URLEncode(password));
    return Uri.encode(method, ALLOWED_URI_CHARS);
  }

  /**
   * '%' is included so text already escaped by URLEncode is not encoded a second time.
   */
  private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

  /**
   * Returns the UTF-8 form encoding of s, in which a space becomes '+', or null after Utils.wtf
   * when s is null.
   */
  public static String URLEncode(String s)
  {
    if (s != null)
    {
      String str = null;
      // API 33 and later use the Charset overload, which throws no checked exception; older levels
      // need the charset-name overload and its catch.
      if (Build.VERSION.SDK_INT >= 33)
        str = URLEncoder.encode(s, StandardCharsets.UTF_8);
      else
      {
        try
        {
          str = URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException e)
        {
          Utils.wtf();
          return null;
        }
      }
      return str;
    }
    else
    {
      Utils.wtf();
      return null;
    }
  }

  public static boolean networkAvailable()
  {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) App.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    // False when there is no active network at all, as well as when the active one is neither
    // connected nor connecting.
    return activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();
  }

  public static String httpErrorDescription(String errorString, int code)
  {
    // A status of 400 or more indexes the http_errors array from its first entry, e.g. 404 picks
    // entry 4; a code past the array's end keeps the original text.
    if (code >= 400)
    {
      // replace empty or markup/JSON bodies with a readable message for the status code
      if (TextUtils.isEmpty(errorString) || errorString.startsWith("<") || errorString.startsWith("{"))
      {
        String httpErrors[] = App.getContext().getResources().getStringArray(R.array.http_errors);
        if (code - 400 < httpErrors.length)
          errorString = httpErrors[code - 400];
      }
    }
    // The result always ends with ' (Code N)'; a null errorString becomes empty first, so null
    // with code 200 gives ' (Code 200)'.
    errorString = Utils.emptyIfNull(errorString) + " (Code " + code + ")";
    return errorString;
  }

  public static void postException(String methodAddress, Throwable ex)
  {
    postException(methodAddress, ex, null);
  }

  /**
   * The phrase list is matched case-insensitively as substrings, and any message containing '403'
   * is also treated as ignorable.
   */
  private static boolean _isIgnorableError(String msg)
  {
    String ignorableErrors[] = {"unexpected end of stream", "software caused connection abort",
        "connection reset", "connection closed", "unable to resolve host",
        "failed to connect to", "this is a sample account", "read error:",
        "ssl handshake aborted", "hostname api.classapp.example not verified", "gateway time-out", };
    for (String e : ignorableErrors)
    {
      if (msg.toLowerCase(Locale.ROOT).contains(e))
        return true;
    }
    if (msg.contains("403"))
      return true;
    return false;
  }

  static public void postException(String methodAddress, Throwable ex, String parameters)
  {
    User user = App.getInstance().getCurrentUser();
    // A null message becomes empty, which matches no phrase and no '403', so it counts as not
    // ignorable.
    String errorMsg = Utils.emptyIfNull(ex.getLocalizedMessage());
    boolean isSample = user != null && user.isSample();
    if (networkAvailable() && !isSample && !_isIgnorableError(errorMsg))
      new PostRequest().postLogException(methodAddress, ex, parameters);
  }

}
