package com.priberex.chat;

import java.io.File;

public class Photos {
    /**
     * Makes the folder, with its parents, when it is not there.
     */
    static public void createFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
}
