package org.fenrenex.io;

import java.io.IOException;

/**
 * Interface that allows an object to load itself from some lower level IO
 * implementation.
 *
 */
public interface Loadable {

	void load() throws IOException;
}
