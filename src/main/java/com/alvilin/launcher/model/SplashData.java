/*
 * Holds the splash-screen settings read through Gson: a default image URL and a list of images. It
 * offers three ways to choose URLs from them: every usable URL, only the URLs whose images pass
 * isNotExpired, or one URL drawn at random by weight from the images that pass isActive. Each
 * method skips null entries and falls back to the default image.
 */
package com.alvilin.launcher.model;

import com.google.gson.annotations.SerializedName;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SplashData {
    
    /* Default image url. */
    @SerializedName("default")
    private String defaultImage;
    
    @SerializedName("images")
    private List<SplashImage> images;
    
    public final String getDefaultImage() {
        return defaultImage;
    }
    
    @Override
    public String toString() {
        return "Splash [defImageUrl=" + defaultImage + ", images=" + images + "]";
    }
    
    /**
     * Keeps list order, skips null or blank URLs and appends the default URL last when it is not
     * blank; returns an empty list if neither source gives a URL.
     */
    public final List<String> getImageUrls() {
        List<String> urls = new ArrayList<String>();
        if (!CollectionUtils.isEmpty(images)) {
            for (SplashImage image : images) {
                if (image != null && !StringUtil.isBlank(image.getUrl())) {
                    urls.add(image.getUrl());
                }
            }
        }
        if (!StringUtil.isBlank(defaultImage)) {
            urls.add(defaultImage);
        }
        return urls;
    }
    
    /**
     * Unlike getImageUrls, this filters on isNotExpired and adds each URL without a blank check;
     * the default URL is still appended last.
     */
    public final List<String> getEnabledImageUrls() {
        List<String> urls = new ArrayList<String>();
        if (!CollectionUtils.isEmpty(images)) {
            for (SplashImage image : images) {
                if (image != null && image.isNotExpired()) {
                    urls.add(image.getUrl());
                }
            }
        }
        if (!StringUtil.isBlank(defaultImage)) {
            urls.add(defaultImage);
        }
        return urls;
    }
    
    /**
     * Weighted random pick among active images; falls back to the default, which may be null, when
     * none are active or their weights add up to zero.
     */
    public final String pickRandomImageUrl() {
        List<SplashImage> img = new ArrayList<SplashImage>();
        if (!CollectionUtils.isEmpty(images)) {
            for (SplashImage image : images) {
                if (image != null && image.isActive()) {
                    img.add(image);
                }
            }
        }
        if (!CollectionUtils.isEmpty(img)) {
            // calculate total weight
            int totalWeight = 0;
            for (SplashImage image : img) {
                totalWeight += image.getWeight();
            }
            // An empty or non-positive total cannot be passed to nextInt, so the default is
            // returned instead.
            if (totalWeight <= 0) {
                return defaultImage;
            }
            // pick a random number from 0 to totalWeight - 1
            int rand = (new Random()).nextInt(totalWeight);
            // find the image which the random weight value fall in
            int leftWeightLimit = 0;
            // Each image owns the interval [left, right) of width equal to its weight. For
            // example, weights 2 and 3 give a total of 5: rand 0 or 1 selects the first image and
            // rand 2 to 4 selects the second.
            int rightWeightLimit = 0;
            for (SplashImage image : img) {
                rightWeightLimit += image.getWeight();
                if (rand >= leftWeightLimit && rand < rightWeightLimit) {
                    return image.getUrl();
                }
                leftWeightLimit = rightWeightLimit;
            }
        }
        // use defImageUrl
        return defaultImage;
    }
}
