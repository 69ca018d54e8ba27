/*
 * Filters zip entry names during extraction. Returning null makes ZipUtil skip the entry, so macOS
 * and Windows metadata files and any name that could escape the target directory are not unpacked.
 */
package jp.pelleria.support;

import org.zeroturnaround.zip.NameMapper;

public class FileNameMapper implements NameMapper {
    static NameMapper getInstance() {
        return instance;
    }

    private static final NameMapper instance = new FileNameMapper();

    @Override
    public String map(String name) {
        if(name.contains("__MACOSX/")
                || name.contains(".DS_Store")
                || name.contains("Thumbs.db")
                || leavesDirectory(name)){
            return null; //ファイルは存在しないと同じ扱い
        }else {
            return name;
        }
    }

    private static boolean leavesDirectory(String name) {
        // Absolute names count as leaving the directory, as does any ".." segment with either
        // slash as separator; "a/../../b" does.
        if(name.startsWith("/") || name.startsWith("\\")) return true;
        for(String segment : name.split("[/\\\\]")){
            if(segment.equals("..")) return true;
        }
        return false;
    }
}
