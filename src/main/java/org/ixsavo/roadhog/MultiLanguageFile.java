package org.ixsavo.roadhog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A multi-language file writer.
 * A MultiLanguageFile consists of multiple PrinterWriters,
 * where target files are encoded using the same rules as
 * parameter files, i.e. file_name.language_code (eg. contents.de)
 * Every print operation on the MultiLanguageFile calls the
 * corresponding method on all contained subfiles.
 * 
 * @see MultiLanguageStringBuffer
 */
public class MultiLanguageFile {
	
	/**
	 * Maps each language code to its PrintWriter.
	 */
	private Hashtable streams = new Hashtable();
	
	/**
	 * Creates one file per language, e.g. name "contents" with {"de","en"} gives contents.de and
	 * contents.en. If one file cannot be opened, the exception ends construction and writers
	 * opened earlier stay open. A duplicate code replaces the earlier writer in the table without
	 * closing it.
	 */
	public MultiLanguageFile(String name, String languages[]) throws FileNotFoundException {
		
		// for each language, create a file with appropriate suffix
		for (int i = 0; i < languages.length; i++) {
			String fileName = name + "." + languages[i];
			PrintWriter out = new PrintWriter(new FileOutputStream(fileName));
			streams.put(languages[i],out);
		}
		
	}
	
	/**
	 * Closes all sub-files.
	 */
	public void close() {
		// The writers do not flush automatically, so output may not reach the files until close is
		// called.
		for (Enumeration e = streams.elements(); e.hasMoreElements(); ) {
			( (PrintWriter) e.nextElement() ).close();
		}
	}
	
	/**
	 * Print an Object to all subfiles
	 */
	public void print(Object o) {
		// Files are visited in Hashtable order, which is unspecified.
		for (Enumeration e = streams.elements(); e.hasMoreElements(); ) {
			( (PrintWriter) e.nextElement() ).print(o);
		}
	}
	
	/**
	 * Print an int to all subfiles
	 */
	public void print(int i) {
		for (Enumeration e = streams.elements(); e.hasMoreElements(); ) {
			( (PrintWriter) e.nextElement() ).print(i);
		}
	}
	
	/**
	 * Print an double to all subfiles
	 */
	public void print(double d) {
		for (Enumeration e = streams.elements(); e.hasMoreElements(); ) {
			( (PrintWriter) e.nextElement() ).print(d);
		}
	}
	
	/**
	 * Print an Object, followed by newline, to all subfiles
	 */
	public void println(Object o) {
		for (Enumeration e = streams.elements(); e.hasMoreElements(); ) {
			( (PrintWriter) e.nextElement() ).println(o);
		}
	}
	
	/**
	 * Print an int, followed by newline, to all subfiles
	 */
	public void println(int i) {
		for (Enumeration e = streams.elements(); e.hasMoreElements(); ) {
			( (PrintWriter) e.nextElement() ).println(i);
		}
	}
	
	/**
	 * Print an double, followed by newline, to all subfiles
	 */
	public void println(double d) {
		for (Enumeration e = streams.elements(); e.hasMoreElements(); ) {
			( (PrintWriter) e.nextElement() ).println(d);
		}
	}
	
	/**
	 * Print a newline to all subfiles
	 */
	public void println() {
		for (Enumeration e = streams.elements(); e.hasMoreElements(); ) {
			( (PrintWriter) e.nextElement() ).println();
		}
	}
	
	/**
	 * Print an Object to specific language subfile.
	 */
	public void print(String language, Object o) {
		// A language not given to the constructor is silently ignored.
		PrintWriter file = (PrintWriter) streams.get(language);
		if (file != null) {
			file.print(o);
		}
	}
	
	/**
	 * Print an int to specific language subfile.
	 */
	public void print(String language, int i) {
		PrintWriter file = (PrintWriter) streams.get(language);
		if (file != null) {
			file.print(i);
		}
	}
	
	/**
	 * Print a double to specific language subfile.
	 */
	public void print(String language, double d) {
		PrintWriter file = (PrintWriter) streams.get(language);
		if (file != null) {
			file.print(d);
		}
	}
	
	/**
	 * Print an Object, followed by newline, to specific language subfile.
	 */
	public void println(String language, Object o) {
		PrintWriter file = (PrintWriter) streams.get(language);
		if (file != null) {
			file.println(o);
		}
	}
	
	/**
	 * Print an int, followed by newline, to specific language subfile.
	 */
	public void println(String language, int i) {
		PrintWriter file = (PrintWriter) streams.get(language);
		if (file != null) {
			file.println(i);
		}
	}
	
	/**
	 * Print a double, followed by newline, to specific language subfile.
	 */
	public void println(String language, double d) {
		PrintWriter file = (PrintWriter) streams.get(language);
		if (file != null) {
			file.println(d);
		}
	}
}
