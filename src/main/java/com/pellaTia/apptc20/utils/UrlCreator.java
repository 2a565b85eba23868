package com.pellaTia.apptc20.utils;

import java.io.File;

/**
 * Maps a section code to its remote URL and to its local cache file.
 */
public interface UrlCreator {
    /**
     * The same section code maps to both this remote address and the local file below.
     */
    String getRemoteUrl(String sezione);

    /**
     * The local file where the data of that same section is cached.
     */
    File getFileForSezione(String sezione);
}
