package org.fenrenex.trailblazer.tag;

/**
 * An object with tags.
 * 
 * 
 */
public interface Tagged {

	/**
	 * @param key
	 * @return the tag's value (<code>null</code> if key is not present)
	 */
	String getTagValue(String key);
}
