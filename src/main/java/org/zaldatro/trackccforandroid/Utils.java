/*
 * Static helpers shared across the app: reporting failed checks through WebUtils.postException,
 * cropping, scaling and decorating bitmaps, converting dp, sp and px, packing dates as YYYYMMDD
 * and times as HHMMSS integers, mapping school-year labels to date ranges, hex and Java
 * serialization, and reading content URIs under a size cap. The only mutable state is the view-id
 * counter. Many helpers reach resources or context through the App singleton, so App must be set
 * up before they run. Failures are mostly caught, reported with wtf and answered with a fallback
 * such as 0, null, an empty value or the unchanged input.
 */
package org.zaldatro.trackccforandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.zaldatro.trackccforandroid.objects.Account;
import org.zaldatro.trackccforandroid.objects.MessageFile;
import org.zaldatro.trackccforandroid.web.WebUtils;

public class Utils {
    /**
     * Whole-string pattern for validateEmail: dot-separated runs of letters, digits, underscores
     * or hyphens before the @ (plus is also allowed in the first run), dot-separated domain
     * labels, and a final label of at least two letters.
     */
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Next id for generateViewId; it is atomic so concurrent callers never get the same value, and
     * it starts at 1 so 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Reports rather than throws: the new Exception records the caller's stack trace, is posted
     * with App.assertionFailure, and execution then continues.
     */
    public static void assertTrue(boolean t) { if (!t) WebUtils.postException(App.assertionFailure, new Exception()); }

    public static void assertTrue(String msg, boolean t) { if (!t) WebUtils.postException(App.assertionFailure, new Exception(msg)); }

    /**
     * Reports unconditionally; called from catch blocks so the posted stack trace shows where a
     * fallback path was taken.
     */
    public static void wtf() { WebUtils.postException(App.assertionFailure, new Exception("See StackTrace")); }

    /**
     * Goes through assertTrue with a false condition, so the message becomes the reported
     * exception's text.
     */
    public static void wtf(String msg) { assertTrue(msg, false); }

    /**
     * True when the calling thread's Looper is the main Looper; a thread without a Looper gets
     * null and so false.
     */
    public static boolean isMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }

    /**
     * Returns -1, 0 or 1 by comparing instead of subtracting, so Long.MIN_VALUE against
     * Long.MAX_VALUE cannot overflow.
     */
    public static int compare(long x, long y) { return (x < y) ? -1 : ((x == y) ? 0 : 1); }

    /**
     * Every comma becomes a dot, so "3,5" parses as 3.5; a string holding both a comma and a dot
     * then has two dots and throws NumberFormatException.
     */
    public static double parseDouble(String s) { return Double.parseDouble(s.replaceAll(",", ".")); }

    /**
     * Uses the system display metrics rather than a Context, and the cast truncates: at density
     * 1.5, 3 dp gives 4.5 and returns 4.
     */
    public static int dpToPx(int dp) { return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()); }

    /**
     * Truncates like dpToPx, but the scale also follows the user's font size setting.
     */
    public static int spToPx(float sp) { return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()); }

    public static int generateViewId() {     // Hands out unique view ids from a shared counter
        // Compare-and-set loop: if another thread moves the counter between get and compareAndSet,
        // the attempt fails and repeats with the fresh value.
        while (true) {
            int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00ffffff) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) return result;
        }
    }

    public static String emptyIfNull(String s) { return (s == null) ? "" : s; }

    /**
     * Null and the empty string count as equal, so equals(null, "") is true.
     */
    public static boolean equals(String s1, String s2) { return emptyIfNull(s1).equals(emptyIfNull(s2)); }

    public static int compare(String s1, String s2) { return Collator.getInstance().compare(emptyIfNull(s1), emptyIfNull(s2)); } // Uses the default locale's collation

    public static boolean validateEmail(String s) {     // Test for valid email
        // Trimming first keeps surrounding whitespace from failing the match.
        s = s.trim();
        if ((s.endsWith("]")) && (s.contains("["))) {   // Strip a trailing "[...]" suffix before matching
            int a = s.lastIndexOf("[");
            // A "[" at position 0 is left in place, so that string keeps the bracket and fails the
            // pattern.
            if (a > 0) s = s.substring(0, a);
        }
        // String.matches must match the whole string, so any extra character outside the pattern
        // rejects it.
        return s.matches(EMAIL_PATTERN);
    }

    public static String _sanitize(String s) { // Keeps only letters and digits
        final StringBuilder res = new StringBuilder();
        // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII; spaces
        // and punctuation are dropped.
        for (final char ch : s.toCharArray()) if (Character.isLetterOrDigit(ch)) res.append(ch);
        return res.toString();
    }

    /**
     * Centre-crops to a square of the shorter side: for 400x300, newWidth is 300, left is 50 and
     * top is 0. An already square bitmap comes back as the same object.
     */
    public static Bitmap cropToSquare(Bitmap bp) {
        final int width = bp.getWidth();
        final int height = bp.getHeight();
        if (width == height) return bp;

        final int newWidth = Math.min(width, height);   // Set the width and height to the smaller of the original width and height.
        final int left = Math.max((width - height) / 2, 0);     // Calculate the pixel to begin cropping for width and height.
        final int top = Math.max((height - width) / 2, 0);

        try {
            return Bitmap.createBitmap(bp, left, top, newWidth, newWidth);
        }
        catch (OutOfMemoryError oome) {
            // On OutOfMemoryError the error is reported and the uncropped bitmap is returned, so
            // the result is not always square.
            Utils.wtf();
            return bp;
        }
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) { // Returns a rotated copy of the bitmap
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering is on, so rotated pixels are smoothed.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap resizeBitmap(Bitmap p, int width, int height) { // Scales without filtering
        final int currentWidth = p.getWidth();
        final int currentHeight = p.getHeight();
        Matrix matrix = new Matrix();
        // Separate x and y factors, so the aspect ratio changes when the target shape differs:
        // 200x100 to 50x50 scales by 0.25 and 0.5.
        matrix.postScale((float)width / currentWidth, (float)height / currentHeight);
        return Bitmap.createBitmap(p, 0, 0, currentWidth, currentHeight, matrix, false);
    }

    public static Bitmap resizeToFit(Bitmap p, float maxDimension) {
        final float currentWidth = p.getWidth();
        final float currentHeight = p.getHeight();
        // Scales so the longer side equals maxDimension and the shorter keeps the ratio: 800x400
        // with 200 gives ratio 0.25 and 200x100. Smaller images are enlarged the same way.
        float ratio = maxDimension / Math.max(currentWidth, currentHeight);
        final int width = Math.round(ratio * currentWidth);
        final int height = Math.round(ratio * currentHeight);
        return resizeBitmap(p, width, height);
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {           // Calculate sample size
        final BitmapFactory.Options options = new BitmapFactory.Options();  // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this call allocates no pixels and returns null; it only
        // fills outWidth and outHeight.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight); // Calculate inSampleSize
        options.inJustDecodeBounds = false;         // Decode bitmap with inSampleSize set
        try {
            return BitmapFactory.decodeFile(path, options);
        }
        catch (OutOfMemoryError oome) {
            // Out of memory during the real decode is reported and yields null, the same value
            // decodeFile gives for an unreadable file.
            Utils.wtf();
            return null;
        }
    }

    /**
     * maxSize is in dp and is multiplied by the app's display density; taking the smaller of the
     * two ratios fits the whole image inside a maxSizePx square and enlarges images that are
     * smaller than that.
     */
    public static Bitmap scaleBitmap(Bitmap image, int maxSize) {
        final DisplayMetrics displayMetrics = App.getInstance().getResources().getDisplayMetrics();
        final float maxSizePx = maxSize * displayMetrics.density;

        final float resizePercentage = Math.min(maxSizePx / image.getWidth(), maxSizePx / image.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(resizePercentage, resizePercentage);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }

    /**
     * Returns a power of two that keeps both halved sides above the request: 4000x3000 against
     * 1000x750 gives halves of 2000x1500, steps 1 to 2, then stops because 2000/2 is not above
     * 1000, giving 2. Images already within the request get 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static float dpString2px(Context context, String string) { // Converts size ("12", "150dp", "75dip") into pixels
        float pixels = 0;
        try {
            // Lowercasing lets "DP" and "Dip" match; "dip" does not end in "dp", so both branches
            // stay reachable.
            string = string.toLowerCase(Locale.getDefault());
            // The dp branch uses Integer.parseInt, so "12.5dp" fails, while the dip branch parses
            // a float and truncates it, so "12.5dip" converts 12 dp.
            if (string.endsWith("dp")) pixels = Utils.dp2px(context, Integer.parseInt(string.substring(0, string.length() - 2)));
            else if (string.endsWith("dip")) pixels = Utils.dp2px(context, (int)Float.parseFloat(string.substring(0, string.length() - 3)));
            else pixels = Integer.parseInt(string);
        }
        catch (NumberFormatException ex) {
        }
        // Any unparseable number falls through the empty catch and returns 0.
        return pixels;
    }

    public static float dp2px(Context context, int dp) { // Converts dp spec to pixels (e.g. 150)
        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        // Density comes from the WindowManager's default display, so 150 at density 2.0 returns
        // 300.0 with no rounding.
        wm.getDefaultDisplay().getMetrics(dm);
        float logicalDensity = dm.density;
        return dp * logicalDensity;
    }

    public static float px2dp(Context context, int px) { // Converts px to dp specs (e.g. 16)
        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        final float logicalDensity = dm.density;
        // Inverse of dp2px: 300 at density 2.0 returns 150.0.
        return px / logicalDensity;
    }

    public static Bitmap bitmapWithZoom(Bitmap p) {     // Overlays a magnifier icon at the bottom centre
        final Bitmap magnifier = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.icon_18x18_magnify);

        final int width = p.getWidth();
        final int height = p.getHeight();
        // The magnifier is stretched to one sixth of each side of the image, so it takes on the
        // image's aspect ratio.
        final Bitmap small = resizeBitmap(magnifier, width / 6, height / 6);
        final int smallWidth = small.getWidth();
        final int smallHeight = small.getHeight();
        final float left = (float)(width * 0.5 - smallWidth * 0.5);
        // The bottom gap is height/40 by integer division: for 600x600 the icon is 100x100 at left
        // 250 and top 600 - 100 - 15 = 485.
        final float top = height - smallHeight - height / 40;
        try {
            // The new bitmap keeps the source's pixel config; the source is drawn with an identity
            // matrix first so the icon lands on top of it.
            Bitmap result = Bitmap.createBitmap(width, height, p.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(p, new Matrix(), null);
            canvas.drawBitmap(small, left, top, null);
            return result;
        }
        catch (OutOfMemoryError oome) {
            // If the new bitmap cannot be allocated, the error is reported and the undecorated
            // bitmap is returned.
            Utils.wtf();
            return p;
        }
    }

    public static RoundedBitmapDrawable roundedDrawableFromBitmap(Bitmap bitmap, boolean zoom) { // Make round.  Clipped to square first
        if (bitmap != null) {
            bitmap = cropToSquare(bitmap);
            // Cropping before adding the icon keeps the icon at the bottom centre of the visible
            // square.
            if (zoom) bitmap = bitmapWithZoom(bitmap);

            RoundedBitmapDrawable roundBitmap = RoundedBitmapDrawableFactory.create(App.getInstance().getResources(), bitmap);
            // Half the shorter side as corner radius turns a square into a circle; a 300x300
            // bitmap gets radius 150.
            roundBitmap.setCornerRadius(Math.min(roundBitmap.getMinimumWidth(), roundBitmap.getMinimumHeight()) / 2.0f);
            return roundBitmap;
        }
        // A null bitmap yields null rather than an empty drawable.
        return null;
    }

    public static String toBase64(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 100 drops any transparency, and Base64.DEFAULT breaks long output
            // into lines.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        }
        // A null bitmap yields an empty string.
        return "";
    }

    public static void callPhone(String num, Context context) { // Opens the dialer, prefilled with the number if given
        Uri uri = null;
        if (num != null) uri = Uri.parse("tel:" + num);
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // With no number the intent carries no data and the dialer opens empty.
        if (uri != null) callIntent.setData(uri);
        try {
            context.startActivity(callIntent);
        }
        catch (Exception exception) {
            // Any failure to start the activity, such as no app handling ACTION_DIAL, shows a long
            // toast instead of propagating.
            Toast.makeText(App.getContext(), App.getContext().getString(R.string.cannot_call_phone), Toast.LENGTH_LONG).show();
        }
    }

    public static boolean emailLooksLikeNonEmail(String label) {
        // Decides only on a case-sensitive ".cc" ending; label must not be null.
        return label.endsWith(".cc");
    }

    /**
     * Builds "<type label> <version> ", then optionally "(<code>) ", "DEV " or "STAGE ", and an
     * expiry phrase; each piece ends in a space, so the result has a trailing space.
     */
    public static String versionText(boolean versionCode, boolean expiry) {
        Account account = App.getInstance().getAccount();
        String accountType = account.getTypeLabel();
        // A free account is recognised by "FREE" anywhere in the type label and never shows an
        // expiry.
        boolean free = (accountType.contains("FREE"));
        String label = accountType + " " + App.getInstance().getAppVersion() + " ";
        if (versionCode) label += "(" + App.getInstance().getAppVersionCode() + ") ";
        if (WebUtils.isDevDomain()) label += "DEV ";
        else if (WebUtils.isStageDomain()) label += "STAGE ";
        // The expiry text needs the expiry flag, a non-free account, hasExpiration and a non-zero
        // expiration; the chosen string resource is used as a format with the abbreviated date as
        // its argument.
        if (expiry && (!free) && account.hasExpiration() && (!(account.getExpiration() == 0))) {
            label += (account.isExpired()) ?
                    String.format(App.getContext().getString(R.string.expired), Dates.toAbbrevDateString(account.getExpiration())) :
                    String.format(App.getContext().getString(R.string.expires), Dates.toAbbrevDateString(account.getExpiration()));
            label += " ";
        }
        return label;
    }

    /**
     * Includes the expiry phrase by default.
     */
    public static String versionText(boolean versionCode) { return versionText(versionCode, true); }

    /**
     * Review mode selects a separate FAQ page.
     */
    public static String faqFileName() { return (App.getInstance().isReviewMode()) ? "faqfree.htm" : "faq.htm"; }

    /**
     * Handles null; any "[" in the label counts, the same character validateEmail treats as the
     * start of a trailing suffix.
     */
    public static boolean isImpersonating(String label) { return (!(label == null) && label.contains("[")); }

    public static String toTitleCase(String str) { // Capitalizes the first letter of each word; other letters are left as they are
        if (str == null) return null;

        // Starts true so the first character counts as following a space; "hello  wORLD" becomes
        // "Hello  WORLD".
        boolean space = true;
        StringBuilder builder = new StringBuilder();
        for (char c : str.toCharArray()) {
            // Character.isSpaceChar covers Unicode space separators but not tabs or newlines, so a
            // word after a tab is not capitalised.
            if (Character.isSpaceChar(c)) space = true;
            else if (space) {
                c = Character.toTitleCase(c);
                space = false;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * From API 24 the flag overload is used with legacy mode; older versions use the one-argument
     * form.
     */
    public static Spanned spannedFromHtml(String s) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY); else return Html.fromHtml(s); }

    /**
     * An 11-character label starts on July 1 of the year in its first four characters, and only
     * positions 0 to 3 are parsed; a 4-character year starts on January 1; "Other" maps to a fixed
     * January 1. Anything else, including null or a non-numeric year, is reported and returns 0.
     */
    public static long beginDateForSchoolYear(String schoolYear) {
        try {
            if ((schoolYear.length()) == 11) return new GregorianCalendar(Integer.parseInt(schoolYear.substring(0, 4)), Calendar.JULY, 1).getTimeInMillis();
            if ((schoolYear.length()) == 4) return new GregorianCalendar(Integer.parseInt(schoolYear.substring(0, 4)), Calendar.JANUARY, 1).getTimeInMillis();
            if (schoolYear.equals("Other")) return new GregorianCalendar(2010, Calendar.JANUARY, 1).getTimeInMillis();
        }
        catch (Exception e) { }
        Utils.wtf();
        return 0;
    }

    /**
     * An 11-character label ends on July 1 of the year in characters 7 to 10, so consecutive
     * school years share that boundary; a 4-character year ends at midnight starting December 31,
     * not at the end of that day.
     */
    public static long endDateForSchoolYear(String schoolYear) {
        try {
            if ((schoolYear.length()) == 11) return new GregorianCalendar(Integer.parseInt(schoolYear.substring(7, 11)), Calendar.JULY, 1).getTimeInMillis();
            if ((schoolYear.length()) == 4) return new GregorianCalendar(Integer.parseInt(schoolYear.substring(0, 4)), Calendar.DECEMBER, 31).getTimeInMillis();
            if (schoolYear.equals("Other")) return new GregorianCalendar(2010, Calendar.DECEMBER, 31).getTimeInMillis();
        }
        catch (Exception e) { }
        Utils.wtf();
        return 0;
    }

    /**
     * Two uppercase hex digits per byte; masking with 0xFF maps negative bytes to 0..255, so byte
     * -91 becomes 165 and prints "A5". Null gives null, and an empty array gives an empty string.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return null;
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        final char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two characters per byte, high nibble first, so "A5" gives byte -91; input must have
     * even length and contain only hex digits, in either case.
     */
    public static byte[] hexStringToBytes(String s) {
        if (s == null) return null;
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        return data;
    }

    /**
     * Packs the date as YYYYMMDD; Calendar.MONTH is zero-based, hence the +1, and packed values
     * sort in date order.
     */
    public static int dateIntFromDate(GregorianCalendar c) { return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE); }

    public static int todayDateInt() { return dateIntFromDate(Calendars.toBeginningOfToday()); }

    public static GregorianCalendar dateFromDateInt(int dateInt) { // jan 1 2018 = 20180101
        final int year = dateInt / 10000;
        dateInt -= year * 10000;
        final int month = dateInt / 100;
        dateInt -= month * 100;
        final int date = dateInt;
        // Year, month and day are peeled off by division; the month goes back to zero-based for
        // the constructor, and the calendar is at midnight in the default time zone.
        return new GregorianCalendar(year, month - 1, date);
    }

    public static long msFromDateInt(int dateInt) { return dateFromDateInt(dateInt).getTimeInMillis(); }

    public static int dateIntFromMs(long ms) { return dateIntFromDate(Calendars.of(ms)); }

    public static int timeIntFromDate(GregorianCalendar c) { return timeIntFromHms(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)); }

    /**
     * Seconds since local midnight, computed through the packed time int.
     */
    public static int currentTimeSeconds() { return secondsFromTimeInt(currentTimeInt()); }
    public static int currentTimeInt() { return timeIntFromDate((GregorianCalendar)GregorianCalendar.getInstance()); }

    /**
     * Splits HHMMSS the same way as secondsFromTimeInt; year, month and day are all passed as 0,
     * so only the time fields carry meaning, and msFromTimeInt returns the instant of this
     * calendar for stringFromTimeInt to format as a time only.
     */
    public static GregorianCalendar calendarFromTimeInt(int timeInt) {
        final int hour = timeInt / 10000;
        timeInt -= hour * 10000;
        final int minutes = timeInt / 100;
        timeInt -= minutes * 100;
        final int seconds = timeInt;
        return new GregorianCalendar(0, 0, 0, hour, minutes, seconds);
    }

    public static long msFromTimeInt(int timeInt) { return calendarFromTimeInt(timeInt).getTimeInMillis(); }

    /**
     * Packs as HHMMSS: 16, 30, 45 gives 163045.
     */
    public static int timeIntFromHms(int hours, int minutes, int seconds) { return hours * 10000 + minutes * 100 + seconds; }

    public static int secondsFromTimeInt(int timeInt) {
        final int hour = timeInt / 10000;
        timeInt -= hour * 10000;
        final int minutes = timeInt / 100;
        timeInt -= minutes * 100;
        // 163045 splits into 16 hours, 30 minutes and 45 seconds, giving 57600 + 1800 + 45 =
        // 59445.
        return hour * 3600 + minutes * 60 + timeInt;
    }

    public static int timeIntFromMs(long ms) { return timeIntFromDate(Calendars.of(ms)); }

    public static String stringFromTimeInt(int timeInt) { return Dates.toTimeOnlyString(msFromTimeInt(timeInt)); }

    public static String string24FromTimeInt(int timeInt) {
        final int hour = timeInt / 10000;
        timeInt -= hour * 10000;
        final int minutes = timeInt / 100;
        timeInt -= minutes * 100;
        final int seconds = timeInt;
        // Locale.US keeps ASCII digits; only the hour is unpadded, so 93005 prints "9:30:05".
        return String.format(Locale.US, "%d:%02d:%02d", hour, minutes, seconds);
    }

    public static int timeIntFromString(String s) { // s == 16:00:00
        try {
            String[] parts = s.split(":");
            // Needs at least three colon-separated numeric parts; fewer parts or a non-number
            // lands in the catch, is reported and returns 0, which is the same value as midnight.
            return timeIntFromHms(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
        catch (Exception e) { }
        Utils.wtf();
        return 0;
    }

    public static String getOrdinalPostfix(int i) {
        // Values above 13 reduce to their last digit unless the last two digits are 11 to 13,
        // which map to 11 and get "th": 112 gives "th", 22 gives "nd". 11, 12 and 13 themselves
        // reach the default directly.
        if (i > 13) i = (i % 100 >= 11 && i % 100 <= 13) ? 11 : i % 10;
        switch (i) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    public static String toOrdinalString(int i) { return i + getOrdinalPostfix(i); }

    public static void linkify(TextView tv) {   // Auto-link (phone, email, web and map addresses)
        tv.setLinkTextColor(App.getInstance().getResources().getColor(R.color.colorPrimary));
        Linkify.addLinks(tv, Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
    }

    public static void setIndent(View v, int dp) {
        final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
        // Adds to the existing left margin, so each call indents further; the view's layout params
        // must be MarginLayoutParams or the cast throws.
        p.setMargins(p.leftMargin + Utils.dpToPx(dp), p.topMargin, p.rightMargin, p.bottomMargin);
        v.setLayoutParams(p);
    }

    /**
     * Matches a bracketed letters-only name, " = ", and two signed decimals separated by ", ",
     * each with a required fractional part.
     */
    public static String getLocationRegex() { return "\\[\\p{L}+ = -?\\d+\\.\\d+, -?\\d+\\.\\d+\\]"; }

    /**
     * Broader than the location pattern: any bracketed text with " = " inside, so location tags
     * match too.
     */
    public static String getCodeRegex() { return "\\[.+ = .+\\]"; }

    /**
     * Null passes through; each match is removed with no trimming of nearby whitespace.
     */
    public static String stripCodes(String s) { return (s != null) ? s.replaceAll(Utils.getCodeRegex(), "") : null; }

    public static boolean hasCamera(int cameraId) {
        final CameraManager manager = ((CameraManager)App.getContext().getSystemService(Context.CAMERA_SERVICE));
        try {
            // LENS_FACING is unboxed and compared with cameraId; any exception ends the scan with
            // false.
            for (final String candidate : manager.getCameraIdList()) if (manager.getCameraCharacteristics(candidate).get(CameraCharacteristics.LENS_FACING) == cameraId) return true;
        }
        catch (Exception e) { }
        return false;
    }

    public static int getQRCameraId() {
        // Prefers a back-facing camera, otherwise chooses the front one, and assertTrue reports
        // when that one is missing too; the result is -1 for back and -2 for front, not a camera
        // id string.
        int cameraId = hasCamera(CameraCharacteristics.LENS_FACING_BACK) ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        assertTrue(hasCamera(cameraId));
        return (cameraId == CameraCharacteristics.LENS_FACING_BACK) ? -1 : -2;
    }

    /**
     * Reads one object with Java serialization; on any failure it reports and returns a bare
     * Object, so callers need to check the type before casting.
     */
    public static Object deserialize(byte[] bytes) {
        try {
            ByteArrayInputStream ba = new ByteArrayInputStream(bytes);
            ObjectInputStream in = new ObjectInputStream(ba);
            Object o = in.readObject();
            in.close();
            return o;
        }
        catch (Exception ex) { }
        Utils.wtf();
        return new Object();
    }

    /**
     * Writes with Java serialization; o and everything it references must be Serializable,
     * otherwise the error is reported and an empty array is returned.
     */
    public static byte[] serialize(Object o) {
        try {
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(ba);
            out.writeObject(o);
            // Flushing before toByteArray moves buffered data from the ObjectOutputStream into ba,
            // so the returned array is complete.
            out.flush();
            byte[] bytes = ba.toByteArray();
            ba.close();
            out.close();
            return bytes;
        }
        catch (Exception ex) { }
        Utils.wtf();
        return new byte[0];
    }

    public static boolean contains(boolean[] b, boolean other) {
        // Linear scan; an empty array returns false for either value.
        for (final boolean aBoolean : b) if (aBoolean == other) return true;
        return false;
    }

    public static FileInputStream getStream(ParcelFileDescriptor parcelFileDescriptor, long maxSize) throws IOException {
        // A null descriptor or a negative stat size (size unknown) is rejected first, then a size
        // above maxSize; both throw IOException with a localized message.
        if ((parcelFileDescriptor == null) || (parcelFileDescriptor.getStatSize() < 0)) throw new IOException(App.getContext().getString(R.string.file_not_accessible));
        if (parcelFileDescriptor.getStatSize() > maxSize) throw new IOException(App.getContext().getString(R.string.file_too_big));
        final FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
        return new FileInputStream(fd);
    }

    public static byte[] readUri(Uri uri, Context context) throws IOException { // Reads the whole content, up to 2 MB
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        try {
            // A null descriptor becomes an IOException here, and the outer finally skips closing
            // it.
            FileInputStream stream = Utils.getStream(parcelFileDescriptor, MessageFile.MAX_SIZE);
            try {
                // Sized from the stat size that getStream has already bounded, and filled by one
                // read call.
                byte[] bytes = new byte[(int)parcelFileDescriptor.getStatSize()];
                stream.read(bytes);
                return bytes;
            }
            finally {
                stream.close();
            }
        }
        finally {
            // The inner finally closes the stream and this one then closes the descriptor, on
            // success and on exception alike.
            if (parcelFileDescriptor != null) parcelFileDescriptor.close();
        }
    }

    public static <T> void moveItem (int fromPos, int toPos, List<T> list) {
        // Moves one element by rotating only the span between the positions: moving 0 to 2 in
        // [A,B,C,D] rotates [A,B,C] left to give [B,C,A,D]; moving 2 to 0 rotates it right to give
        // [C,A,B,D].
        if (fromPos <= toPos) Collections.rotate(list.subList(fromPos, toPos + 1), -1);
        else Collections.rotate(list.subList(toPos, fromPos + 1), 1);
    }

    /**
     * Ignores the condition; unlike assertTrue, nothing is reported.
     */
    public static void debugAssert(boolean t) {
        // No-op in this build
    }

    /**
     * Also does nothing, unlike wtf, which posts an exception.
     */
    public static void debugWtf() { }

    public static void debugWtf(String msg) { }
}
