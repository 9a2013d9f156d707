/*
 * API bean pairing a name with a list of tags, initially empty.
 */
package com.alvilin.common.api.impl.types;

import java.util.ArrayList;
import java.util.List;

public final class TagData implements ApiData {
    public String name;
    public List<String> tags = new ArrayList<String>();
}
