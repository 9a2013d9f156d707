package com.alvilin.common.api.impl.types;

import java.util.ArrayList;

/**
 * A list that is itself an ApiType, so parsers can return it.
 */
public final class ItemList<T extends ApiType> extends ArrayList<T> implements ApiType {

}
