/*
 * Static string helpers for concatenation, extracting substrings around a search key and joining
 * lists. They also pull query values, schemes and authorities out of URL strings by plain text
 * matching.
 */
package jp.pelleria.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple string class.
 */
public final class Str {
    private Str(){}

    public static final String connect(Object... inputs) {
        StringBuilder str = new StringBuilder();
        for(Object o : inputs){
            // Each object is appended via String.valueOf, so a null input adds "null".
            str.append(o);
        }
        return str.toString();
    }

    /**
     * @param input search target
     * @param search search key
     * @return if input does not match search, return null String. otherwise, return all string before search.
     */
    public static String getBefore(String input, String search){
        int i = input.indexOf(search);
        if(i < 0) return null;
        return input.substring(0, i);
    }
    public static String getAfter(String input, String search){
        int i = input.indexOf(search);
        if(i < 0) return null;
        // Returns the text after the first occurrence, while getLast below uses the last one; both
        // return null when the key is absent.
        return input.substring(i + search.length());
    }
    public static String getLast(String input, String search){
        int i = input.lastIndexOf(search);
        if(i < 0) return null;
        return input.substring(i + search.length());
    }

    @Nullable
    public static String getCustomSchemeArgument(@NonNull String scheme, @NonNull String uri){
        String before = scheme + "{";
        int i = uri.indexOf(before);
        if(!uri.contains(before)) return null;
        int startIndex = i + before.length();
        // The argument runs to the last '}' in the whole string: scheme "open" in "open{a}b}"
        // gives "a}b". Without a closing brace, lastIndexOf gives -1 and substring throws.
        int endIndex = uri.lastIndexOf('}');
        return uri.substring(startIndex, endIndex);
    }

    public static String implode(List<String> list, String delimiter) {
        if(list.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for(String value : list){
            // Each value is prefixed with the delimiter and the leading one is then cut off:
            // ["a","b"] with "," gives ",a,b", then "a,b".
            sb.append(delimiter).append(value);
        }
        return sb.substring(delimiter.length());
    }


    public static String getQuery(String urlStr, String key){
        int idx = urlStr.indexOf("?");
        if(idx == -1 || !urlStr.contains(key)) return null;
        String query = urlStr.substring(idx + 1); // ?以降の値を取得
        // The key is used as a regular expression and must match a whole pair with a non-empty
        // value. In "x?id=5&n=2", key "id" gives "5", while key "d" finds nothing.
        Pattern p = Pattern.compile(key + "=(.+)");
        List<String> keyList = Arrays.asList(query.split("&"));

        for(String pair : keyList)
        {
            Matcher m = p.matcher(pair);
            if (m.matches()) {
                return m.group(1);
            }
        }
        return null;
    }
    public static int getQueryInt(String urlStr, String key){
        String queryVal = getQuery(urlStr, key);
        if(queryVal == null) return -1;
        // Returns -1 when the key is missing; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(queryVal);
    }

    /**
     * @param url
     * @return Get scheme of the given url. If parameter is null, returns null.
     */
    public static String getScheme(String url){
        // Removes "://" and everything after it; a string without "://" comes back unchanged.
        if(url == null) return null;
        else return url.replaceAll("://.+", "");
    }

    /**
     * @param url
     * @return Get authority of the given url. If parameter is null, returns null.
     */
    public static String getAuthority(String url){
        if(url == null) return null;
        else return url.replaceAll("https?://", "").replaceAll("/.*", "");
    }
}
