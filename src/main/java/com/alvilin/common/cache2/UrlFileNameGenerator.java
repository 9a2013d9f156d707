/*
 * Turns an image URL into a file name of word characters and underscores, keeping a cleaned
 * extension and at most 255 characters; an empty URL always maps to one fixed name.
 */
package com.alvilin.common.cache2;

import com.alvilin.common.image.FileNameGenerator;
import com.alvilin.common.cache.validate.StringUtils;

import java.io.File;

/**
 * 根据URL生成文件名
 */
public final class UrlFileNameGenerator implements FileNameGenerator {

    @Override
    public final String toFileName(String imageUrl) {
        final String EMPTY = "";
        String fileName = null;
        String imageExt = EMPTY;
        if (StringUtils.isEmpty(imageUrl)) {
            fileName = "ImageSDCardCacheFile.jpg";
        } else {
            if (StringUtils.isBlank(imageUrl)) {
                // When StringUtils.isBlank holds, the whole URL is used as the extension.
                imageExt = imageUrl;
            } else {
                int lExt = imageUrl.lastIndexOf(".");
                int lSd = imageUrl.lastIndexOf(File.separator);
                if (lExt == -1 || lSd >= lExt) {
                    imageExt = "";
                } else {
                    imageExt = imageUrl.substring(lExt + 1).replaceAll("[\\W]", "_");
                }
            }
            String name = imageUrl;
            // Only the end of a long URL is kept (at most 255 characters of the file name), so long
            // URLs with the same ending share a name.
            if (imageUrl.length() >= 1024) {
                name = imageUrl.substring(imageUrl.length() - 1024, imageUrl.length());
            }
            fileName = name.replaceAll("[\\W]", "_");
            if (!StringUtils.isEmpty(imageExt)) {
                fileName = fileName + "." + imageExt;
            }
            if (fileName.length() > 255) {
                fileName = fileName.substring(fileName.length() - 255);
            }
        }
        return fileName;
    }
}
