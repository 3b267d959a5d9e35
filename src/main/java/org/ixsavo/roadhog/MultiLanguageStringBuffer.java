package org.ixsavo.roadhog;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A storage class that holds multiple string buffers,
 * one for each supported language.
 * Every append operation appends the object
 * to all contained buffers.
 *
 * @see MultiLanguageFile
 */
public class MultiLanguageStringBuffer {
	
	/**
	 * Maps each language code to its buffer.
	 */
	private Hashtable buffers = new Hashtable();
	
	public MultiLanguageStringBuffer(String languages[]) {
		for (int i = 0; i < languages.length; i++) {
			buffers.put(languages[i],new StringBuffer());
		}
	}
	
	/**
	 * Returns null for a language not given to the constructor.
	 */
	public String get(String language) {
		StringBuffer sb = (StringBuffer) buffers.get(language);
		if (sb != null) {
			return sb.toString();
		}
		return null;
	}
	/**
	 * Append an Object to all contained buffers
	 */
	public void append(Object o) {
		for (Enumeration e = buffers.elements(); e.hasMoreElements(); ) {
			( (StringBuffer) e.nextElement() ).append(o);
		}
	}
	
	/**
	 * Append an int to all contained buffers
	 */
	public void append(int i) {
		for (Enumeration e = buffers.elements(); e.hasMoreElements(); ) {
			( (StringBuffer) e.nextElement() ).append(i);
		}
	}
	
	/**
	 * Append an Object to specific language buffer.
	 */
	public void append(String language, Object o) {
		// A language not given to the constructor is silently ignored.
		StringBuffer sb = (StringBuffer) buffers.get(language);
		if (sb != null) {
			sb.append(o);
		}
	}
	
	/**
	 * Append an int to specific language buffer.
	 */
	public void append(String language, int i) {
		StringBuffer sb = (StringBuffer) buffers.get(language);
		if (sb != null) {
			sb.append(i);
		}
	}
	

}
