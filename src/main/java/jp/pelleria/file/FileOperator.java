/*
 * File helpers used by FileManager. From API 26, copies use java.nio Files and channels. Below
 * that, they use plain streams with an 8 KB buffer. Deletion is recursive.
 */
package jp.pelleria.file;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

class FileOperator {
    private static boolean isSupportNIO(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    void makeDir(String filePath){
        // Cuts the path at its last "/". A path without "/" makes substring throw.
        String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
        File dir = new File(dirPath);
        dir.mkdirs();
    }

    void copy(File src, File dst) throws IOException {
        // Creates the parent directories first, so the copy does not fail on a missing directory.
        makeDir(dst.getAbsolutePath());
        if(isSupportNIO()){
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            try (InputStream in = new FileInputStream(src);
                 FileOutputStream out = new FileOutputStream(dst)) {
                copy(in, out);
            }
        }
    }

    void copy(InputStream in, FileOutputStream out) throws IOException {
        if(isSupportNIO()){
            try (ReadableByteChannel readableByteChannel = Channels.newChannel(in)){
                // Asks for up to Long.MAX_VALUE bytes from offset 0, so the count sets no
                // practical limit.
                out.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
            }
        } else {
            int buffSize = 8192;
            byte[] buff = new byte[buffSize];
            for (; ; ) {
                int readSize = in.read(buff);
                if (readSize < 0) break;
                out.write(buff, 0, readSize);
            }
        }
    }

    /**
     * Children are deleted before their directory, because File.delete fails on a non-empty
     * directory. For a plain file listFiles is null. Failed deletions are ignored.
     */
    void delete(File file){
        File[] contents = file.listFiles();
        if(contents != null){
            for(File f: contents){
                delete(f);
            }
        }
        file.delete();
    }
}
