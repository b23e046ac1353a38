/*
 * Pairs a file with the name to upload it under, so RequestParams can tell file entries apart from
 * text values.
 */
package com.ixririx.imerchant.Utils.WebServiceUtils;

import java.io.File;

public class FileWrapper {

    private File file;
    private String fileName;

    public FileWrapper(File file, String fileName) {
        this.file = file;
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }
}
