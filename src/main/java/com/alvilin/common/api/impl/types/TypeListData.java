package com.alvilin.common.api.impl.types;

/**
 * Holder of the recommend entry type that RecommendList keeps a list of.
 */
public final class TypeListData {

    public static final class CommendData {
    }
}
