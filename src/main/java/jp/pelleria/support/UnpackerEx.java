package jp.pelleria.support;

import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.commons.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Writes each zip entry under the output directory by the name the mapper gives; a null name skips
 * the entry. Files are made world readable like the directory they are unpacked into.
 */
public class UnpackerEx implements ZipEntryCallback {
    private final File outputDir;
    private final NameMapper mapper;

    public UnpackerEx(File outputDir, NameMapper mapper) {
        this.outputDir = outputDir;
        this.mapper = mapper;
    }

    @Override
    public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        String name = mapper.map(zipEntry.getName());
        // A null name skips the entry. In DownloadTest, __MACOSX, .DS_Store, Thumbs.db and
        // ../escape.wav are never written.
        if (name == null) return;

        File file = new File(outputDir, name);
        if (zipEntry.isDirectory()) {
            FileUtils.forceMkdir(file);
            return;
        }
        // The parent is made here because a zip need not list a file's directory before the file,
        // or at all.
        FileUtils.forceMkdir(file.getParentFile());
        FileUtils.copy(in, file);
        // false means readable by every user, not only the owner.
        file.setReadable(true, false);
    }
}
