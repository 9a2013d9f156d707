/*
 * Groups the Sources offered for one episode and orders groups by episode number. It also picks a
 * poster or intro from its sources, for a named site or from the first usable entry.
 */
package com.alvilin.common.api.impl.types;

import com.alvilin.common.util.StringUtil;

public final class SourceGroup implements ApiData, Comparable {
    public ItemList<Sources> sources;
    public int episode;
    public String name;

    @Override
    public final int compareTo(Object o) {
        SourceGroup group = (SourceGroup) o;
        
        // Episode -1 always sorts last: episodes 3, -1 and 1 sort as 1, 3, -1. Equal episodes fall
        // back to name, which must then be non-null.
        if(this.episode != group.episode && (this.episode == -1 || group.episode == -1)) {
        	return this.episode == -1 ? 1 : -1;
    	}

        int c = this.episode - group.episode;
        if(c == 0) {
        	c = this.name.compareTo(group.name);
        }
        return c;
    }
    
	public final String getPosterBySite(String site) {
		String poster = "";
		if(!StringUtil.isBlank(site)) {
			for (Sources sources : this.sources) {
				if(StringUtil.isEqual(sources.site, site)) {
					poster = sources.poster;
					break;
				}
			}
		} else if(sources.size() > 0) {
			for (Sources sources : this.sources) {
				poster = sources.poster;
				if(!StringUtil.isBlank(poster)) {
					break;
				}
			}
		}
		return poster;
	}
	
	public final String getIntroBySite(String site) {
		if(!StringUtil.isBlank(site)) {
			for (Sources sources : this.sources) {
				if(StringUtil.isEqual(sources.site, site)) {
					return sources.intro;
				}
			}
		} else if(sources.size() > 0) {
			// With no site given, the first source's intro is used even if blank; a named site
			// with no match gives the empty string.
			return sources.get(0).intro;
		}
		return "";
	}
    
}
