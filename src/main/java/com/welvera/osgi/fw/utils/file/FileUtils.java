/*
 * File helpers offered as a service: saving a stream to a path and deleting the files of one
 * directory whose names end with an extension.
 */
package com.welvera.osgi.fw.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(FileUtils.class)
public class FileUtils {

    public void saveFile(InputStream inputStream, Path destPath) throws IOException {
        Files.copy(inputStream, destPath, StandardCopyOption.REPLACE_EXISTING);
    }

    public void deleteFilesInDirectory(String directory, String extension) {
        File[] files = new File(directory).listFiles((dir, name) -> name.endsWith(extension));
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
