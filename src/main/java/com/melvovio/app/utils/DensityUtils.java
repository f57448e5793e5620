/*
 * Stateless static helpers. They convert dp to pixels, build initials, strip a host string,
 * produce hex digests, look up a fixed string per environment name, tidy display and HTML text,
 * and blur a bitmap. The methods are independent, except that blurBitmap shrinks its input and
 * copies it through copyBitmap before handing it to RenderScript.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DensityUtils {

    /**
     * Reads metrics from the given context's resources. The one-argument overload below uses
     * system resources instead.
     */
    @Deprecated
    public static int dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The result is dp times densityDpi/160, truncated toward zero. For example, 10dp at 480
        // dpi gives 30 px, and 1.5dp at 240 dpi gives 2.25, which becomes 2.
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    public static String getInitials(String display) {
        if (display == null) {
            display = "";
        }
        // Upper-casing happens before splitting and uses the default locale, so the initials
        // follow that locale's case rules.
        display = display.toUpperCase(Locale.getDefault());

        // Splitting on single spaces leaves empty tokens for repeated spaces, and the loop skips
        // those. For example, "ann  lee smith" gives "AL", because the loop stops at two letters.
        // Null or blank input gives "".
        String[] names = display.split(" ");
        String initials = "";

        for (String name : names) {
            if (name.length() == 0)
                continue;
            initials += name.substring(0, 1);
            if (initials.length() >= 2)
                break;
        }
        return initials;
    }

    /**
     * Strips the scheme, known host parts and slashes from a host
     *
     * @param host the original host
     * @return the cleaned up host
     */
    public static String cleanHost(String host) {

        if (host == null)
            return "";
        if (host.equalsIgnoreCase("")) {
            return "";
        }

        return host.replace("http://", "")
                .replace("eventapp.example", "")
                .replace("admin.", "")
                .replace("cache", "")
                .replace("/", "");
    }

    /**
     * Plain string SHA-512 hashing method
     *
     * @param text plain text
     * @return sha-512 encoded string
     */
    public static String sha512Hex(String text) {

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        // getBytes uses the platform default charset, and null text throws. The loop below prints
        // two lowercase hex digits per byte, so the 64-byte digest becomes 128 characters.
        byte[] hash = digest.digest(text.getBytes());

        StringBuilder hexString = new StringBuilder();
        for (byte aHash : hash) {
            hexString.append(String.format("%02x", aHash));
        }

        return hexString.toString();
    }

    /**
     * return a 32-character hex MD5 hash of the input text.
     *
     * @param text plain text
     * @return MD5 encoded string
     */
    public static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(text.getBytes());
            byte[] byteData = digest.digest();
            // Capacity is twice the digest length: 32 characters for MD5's 16 bytes.
            StringBuilder sb = new StringBuilder(byteData.length << 1);
            for (byte aByteData : byteData) {
                // Masking before the shift avoids sign extension. For example, byte -1 gives 'f'
                // then 'f', and 0x0a gives '0' then 'a'. Unlike sha512Hex, failure here returns
                // null rather than "".
                sb.append(Character.forDigit((aByteData & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(aByteData & 0x0f, 16));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int dpToPx(float dp) {
        // Uses whole-device display metrics, ignoring any context-specific configuration.
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {

        // Below API 17, or for a null bitmap, the input is returned unchanged, at full size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && bitmap != null) {

            float scaleFactor = .4f;
            float radius = 7.5f;

            // Each side shrinks to 40%, so 1000x500 becomes 400x200. That leaves about 16% of the
            // pixels to blur, and the 7.5 radius spreads wider relative to the original. The
            // caller gets the smaller bitmap.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scaleFactor), Math.round(bitmap.getHeight() * scaleFactor), false);
            // The copy is always ARGB_8888, which is the pixel layout the U8_4 element given to
            // the blur script describes.
            bitmap = copyBitmap(bitmap);
            // The output has the same size as the scaled input. The blur result is written into it
            // at copyTo.
            Bitmap outBitmap = Bitmap.createBitmap(bitmap);

            RenderScript renderScript = RenderScript.create(context);

            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
            Allocation tmpOut = Allocation.createFromBitmap(renderScript, outBitmap);

            script.setRadius(radius);

            script.setInput(tmpIn);
            script.forEach(tmpOut);
            tmpOut.copyTo(outBitmap);

            return outBitmap;
        } else {
            return bitmap;
        }

    }

    private static Bitmap copyBitmap(Bitmap source) {

        // Holds every pixel of the source as one int each, so memory use grows with width times
        // height.
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        dest.setPixels(pixels, 0, dest.getWidth(), 0, 0, dest.getWidth(), dest.getHeight());
        return dest;
    }

    public static String getSegment(String environment) {
        final String key;

        // Unknown environment names give "". A null name throws, because a switch on a String
        // dereferences it.
        switch (environment) {
            case "aws-us":
                key = "T=DxId3h3g";
                break;
            case "aws-eu":
                key = "XPrWRCOm.&EwZK";
                break;
            case "aws-stage":
                key = "(WwDkX`@";
                break;
            case "aws-qa":
                key = "u<e!=6;DA!yyr";
                break;
            case "aws-syd":
                key = "WO%&moEX6";
                break;
            case "aws-perf":
                key = ">p<&]";
                break;
            case "aws-uat":
                key = "83V6in$+I\"!sS";
                break;
            default:
                key = "";
        }
        return key;
    }

    /**
     * First letter of a name, upper-cased; null or empty text gives "".
     */
    public static String initial(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        return name.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * Trims display text, including the line breaks Html.fromHtml leaves after block tags; null
     * gives "".
     */
    public static String cleanText(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Newlines become <br/> so that line breaks survive the HTML parse, as in DataRecord.getText.
     */
    public static String prepareHtml(String html) {
        // Null input throws here, unlike the neighbouring helpers that map null to "".
        return html.replace("\n", "<br/>");
    }

    public static String nullToEmpty(String string) {

        // Maps null to "" and returns any other string as it is.
        return string != null ? string : "";
    }
}
