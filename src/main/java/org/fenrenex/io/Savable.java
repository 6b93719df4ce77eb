package org.fenrenex.io;

import java.io.IOException;

/**
 * Interface that allows some object to save itself to some lower level IO.
 *
 */
public interface Savable {

	void save() throws IOException;
}
