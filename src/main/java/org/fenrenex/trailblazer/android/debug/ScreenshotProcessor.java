/*
 * Callback that receives captured screenshot bytes from makeScreenshot.
 */
package org.fenrenex.trailblazer.android.debug;

public interface ScreenshotProcessor {

    void processScreenshot(byte[] screenshotPng);

}
