/*
 * Immutable wrapper around a slash-separated path string, with static helpers that check single
 * names, parse paths into canonical form and resolve "~" home references and ".." steps. The
 * constructors only join strings; parse and normalizePath do the cleanup. getHomePath spreads user
 * home directories over nested buckets chosen by user id. Equality depends only on the stored
 * string.
 */
package org.fenrenex.file;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenrenex.user.User;

public class FilePath {
	public final static String FS = "/";
	public final static String HOME = "~";
	public final static String PARENT = "..";
	
	/**
	 * Any occurrence is rejected, so a name such as "a..b" fails too; checkFileName applies the
	 * same test but returns false instead of throwing.
	 */
	static public void verifyFileName(String name) {
		if (name.contains(FS) || name.contains(PARENT) || name.contains(HOME))
			throw new IllegalArgumentException(name);
	}
	
	static public boolean checkFileName(String name) {
		return !(name.contains(FS) || name.contains(PARENT) || name.contains(HOME));
	}
	
	static public FilePath parse(String name) throws ParseException {
		if (!name.startsWith(FS) && !name.startsWith(HOME))
			throw new ParseException(name, 0);
		// Splitting "/a//./b" gives ["", "a", "", ".", "b"]. The loop drops the empty and "."
		// parts, leaving "/a/b". Unlike normalizePath, ".." is kept here.
		List<String> elements = new ArrayList<>(Arrays.asList(name.split(FS)));
		int i=0;
		while (i<elements.size()) {
			String e = elements.get(i);
			// "~" or "~id" is allowed only as the first element, and it is written without a
			// leading slash.
			if (e.startsWith(HOME)) {
				if (i!=0)
					throw new ParseException(name, 0);
				else
					i++;
			} else if ("".equals(e) || ".".equals(e)) {
				elements.remove(i);
			} else
				i++;
		}
		if (elements.isEmpty())
			return new FilePath(FS);
		StringBuilder sb = new StringBuilder();
		for (String e:elements) {
			// "~/docs" rebuilds as "~" followed by "/docs".
			if (!e.startsWith(HOME))
				sb.append(FS);
			sb.append(e);
		}
		return new FilePath(sb.toString());
	}
	
	static public FilePath normalizePath(User user, FilePath from) throws FileException {
		StringBuilder sb = new StringBuilder();
		String name = from.getPath();
		if (!name.startsWith(FS) && !name.startsWith(HOME))
			throw new FileException("Path must start with " + FS + " or " + HOME);
		List<String> elements = new ArrayList<>(Arrays.asList(name.split(FS)));
		int i=0;
		while (i<elements.size()) {
			String e = elements.get(i);
			// The home element is replaced by the user's home path and then removed, so a
			// following ".." at index 0 throws and cannot climb above home.
			if (e.startsWith(HOME)) {
				if (i!=0)
					throw new FileException(HOME + " can only be used at the start of a path");
				long uid;
				if (e.equals(HOME)) {
					if (user == null)
						throw new FileException("No current user in this context");
					uid = user.getId();
				} else {
					// "~42" selects user 42; a suffix that is not a number throws
					// NumberFormatException rather than FileException.
					uid = Long.parseLong(e.substring(1));
				}
				sb.append(getHomePath(uid));
				elements.remove(i);
			} else if (PARENT.equals(e)) {
				if (i<1)
					throw new FileException(PARENT + " cannot be used to ascend beyond root");
				elements.remove(i);
				// Removing index i and then i-1 drops the ".." and its predecessor. Stepping i
				// back re-examines the element that shifted into i-1. Example: "/a/b/../c" becomes
				// "/a/c".
				elements.remove(-1+i);
				i--;				
			} else if ("".equals(e) || ".".equals(e)) {
				elements.remove(i);
			} else
				i++;
		}
		// Root is returned only when there is neither a home prefix nor any remaining element.
		if (elements.isEmpty() && sb.length()==0)
			return new FilePath(FS);
		for (String e:elements) {
			if (!e.startsWith(HOME))
				sb.append(FS);
			sb.append(e);
		}
		return new FilePath(sb.toString());
	}
	
	static public FilePath getHomePath(long userId) {
		StringBuffer sb = new StringBuffer("/home/");
		// The thresholds are strict. User 12345678 gives "/home/12/1234/123456/user/12345678", and
		// user 100 gives "/home/user/100".
		if (userId > 100000000)
			sb.append(userId / 100000000).append(FS);
		if (userId > 1000000)
			sb.append(userId / 1000000).append(FS);
		if (userId > 10000)
			sb.append(userId / 10000).append(FS);
		if (userId > 100)
			sb.append(userId / 100).append(FS);
		
		sb.append("user" + FS).append(userId);
		return new FilePath(sb.toString());
	}
	
	private final String path;
	
	public FilePath(FilePath parent, String name) {
		// ".." gives the parent's parent, and it stops at root when the parent is null or root.
		if (name.equals(".."))
			path = parent == null || parent.isRoot() ? FS : parent.getParent().getPath();
		else if (parent == null || parent.isRoot()) {
			if (name.startsWith(FS))
				path = name;
			else
				path = FS + name;
		} else if (name.startsWith(FS))
			path = parent.toString() + name;
		else
			path = parent.toString() + FS + name;
	}
	
	public FilePath(String name) {
		path = name;
	}
	
	/**
	 * The two parts are joined by plain concatenation, so second should begin with a slash: "/a"
	 * and "/b" give "/a/b". A null or root on either side yields the other path.
	 */
	public FilePath(FilePath first, FilePath second) {
		if (first==null || first.isRoot()) {
			path = second.toString();
		} else if (second==null || second.isRoot()) {
			path = first.toString();
		} else
			path = first.toString() + second.toString();
	}
	
	public FilePath(FilePath first, FilePath second, String third) {
		// third must be a single name, checked before it is joined.
		verifyFileName(third);
		if (first==null || first.isRoot()) {
			if (second==null || second.isRoot())
				path = FS + third;
			else
				path = second.toString() + FS + third;
		} else 
			path = first.toString() + second.toString() + FS + third;
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isRoot() {
		return path.equals("/");
	}
	
	/**
	 * "/a/b" gives "/a", and "/a" gives root because its last slash is at index 0.
	 */
	public FilePath getParent() {
		if (isRoot())
			return null;
		int pos = path.lastIndexOf(FS);
		if (pos == 0)
			return new FilePath(FS);
		return new FilePath(path.substring(0, pos));
	}
	
	/**
	 * Returns everything after the last slash, e.g. "b" for "/a/b".
	 */
	public String getName() {
		int pos = path.lastIndexOf(FS);
		return path.substring(pos+1);
	}
	
	/**
	 * Checks without changing anything. ".." is rejected anywhere, and "~" is allowed only at the
	 * start of the first part.
	 */
	public boolean check() {
		if (!path.startsWith("/") && !path.startsWith("~"))
			return false;
		String[] parts = path.split("/");
		boolean first = true;
		for (String s:parts) {
			if (s.contains("/") || s.contains(".."))
				return false;
			if (first) {
				first = false;
				if (s.indexOf("~") > 0)
					return false;
			} else {
				if (s.contains("~"))
					return false;
			}
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}
	
	/**
	 * Paths are compared as raw strings, so "/a" and "/a/" are unequal unless parse or
	 * normalizePath has run first.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FilePath other = (FilePath) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return path;
	}
	
}
