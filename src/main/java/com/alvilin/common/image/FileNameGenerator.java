/*
 * Maps an image URL to its file name in the cache directories.
 */
package com.alvilin.common.image;

import java.io.Serializable;

public abstract interface FileNameGenerator extends Serializable {
	abstract String toFileName(String url);
}
