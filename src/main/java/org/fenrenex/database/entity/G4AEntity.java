/*
 * An identifiable, versioned entity that also carries a last-change timestamp, negative once
 * deleted.
 */
package org.fenrenex.database.entity;

import org.fenrenex.util.Identifiable;
import org.fenrenex.util.Versionable;

public interface G4AEntity<I> extends Identifiable<I> , Versionable {

    long getLastChange();

    void setLastChange(long lastChange);
}
