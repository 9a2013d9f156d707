package com.alvilin.common.api.impl.types;

import java.util.ArrayList;

/**
 * A list that is itself an ApiData, so parsers can return it.
 */
public final class ItemList<T extends ApiData> extends ArrayList<T> implements ApiData {

}
