/*
 * Maps action keys to callbacks and runs the callback whose key yields an argument from a URL.
 * Keys are registered with add, and execute checks each key in turn. The map is static, so it is
 * shared across the whole process.
 */
package jp.pelleria.debug;

import java.util.HashMap;

import jp.pelleria.support.Str;

public final class FunctionManager {
    private static HashMap<String, Function> functionMap = new HashMap<>();

    public interface Function {
        void onCalled(String param);
    }

    /**
     * Registers the function under the action key; a later add with the same key replaces it.
     */
    public static void add(String action, Function function){
        functionMap.put(action, function);
    }

    private static void call(String key, String param){
        // Only reached from execute with a key taken from the map's own key set, so get does not
        // return null here.
        functionMap.get(key).onCalled(param);
    }

    /**
     * Returns true after running the first key whose argument is non-null. HashMap iteration order
     * is unspecified, so when several keys match, which one runs is not fixed.
     */
    public static boolean execute(String url){
        for(String key: functionMap.keySet()){
            String param = Str.getCustomSchemeArgument(key, url);
            if(param != null){
                call(key, param);
                return true;
            }
        }
        return false;
    }
}
