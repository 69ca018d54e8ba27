/*
 * Chooses how a custom URI string is acted on. handler() tests the input against each handler's
 * static matches() and returns a Handler whose canHandle() tells the caller whether run() does
 * anything. An empty string, or any string without a parseable "#start_web:" part, yields the
 * do-nothing DefaultHandler. Otherwise the text after the marker is opened in another app through
 * an ACTION_VIEW intent.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public final class CustomURIHandler {
    /**
     * Empty input is tested first; a null uri throws a NullPointerException inside
     * DefaultHandler.matches().
     */
    public static Handler handler(String uri){
        if (DefaultHandler.matches(uri))
            return new DefaultHandler();
        if (ExternalWebBrowserHandler.matches(uri))
            return new ExternalWebBrowserHandler(uri);
        return new DefaultHandler();
    }

    public interface Handler {
        static boolean matches(String uri) {return false;}
        boolean canHandle();
        void run(Context context);
    }

    public static class ExternalWebBrowserHandler implements Handler {
        private static final String PATTERN = "#start_web:";
        private final Uri toOpenURI;
        ExternalWebBrowserHandler(String input){
            toOpenURI = parseURI(input);
        }
        private static boolean matches(String uri){
            return uri.contains(PATTERN) && parseURI(uri) != null;
        }
        static Uri parseURI(String uriStr){
            // The marker is used as a regular expression to split on, and split[1] is the text
            // between the first marker and the next one or the end, so "x#start_web:y" gives "y".
            // If that part is missing, the index exception is caught and turned into null.
            String[] split = TextUtils.split(uriStr, PATTERN);
            try {
                return Uri.parse(split[1]);
            } catch (Exception e){
                return null;
            }
        }
        @Override
        public void run(Context context) {
            Intent intent = new Intent(Intent.ACTION_VIEW, toOpenURI);
            // FLAG_ACTIVITY_NEW_TASK lets the activity be started from a Context that is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e){
                Log.d("DGEG", "error: " + e.getLocalizedMessage());
            }
        }

        @Override
        public boolean canHandle() {
            return true;
        }
    }

    public static class DefaultHandler implements Handler {
        private static boolean matches(String uri){
            return uri.isEmpty();
        }

        @Override
        public void run(Context context) {

        }

        @Override
        public boolean canHandle() {
            return false;
        }
    }
}
