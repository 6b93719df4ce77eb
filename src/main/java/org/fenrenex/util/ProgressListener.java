package org.fenrenex.util;

/** Receive progress information back from long-running operations. */
public interface ProgressListener {
   /**
    * Reports progress on current operation.
    *
    * @param progressPercent  the progress made
    */
   void progress(int progressPercent);
}
