/*
 * Wraps another predicate: each evaluation delegates to it, then logs the predicate, the value and
 * the boolean outcome at the chosen level, and returns that outcome unchanged.
 */
package org.fenrenex.util.predicate;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

public class LoggingPredicate<T> implements Predicate<T>
{
    private G4ALogger logger;
    private Predicate<T> predicate;
    private LogLevel logLevel;

    public LoggingPredicate(G4ALogger logger, LogLevel logLevel, Predicate<T> predicate)
    {
        this.logger = logger;
        this.logLevel = logLevel;
        this.predicate = predicate;
    }

    @Override
    public boolean evaluate(T value)
    {
        // If the wrapped predicate throws, the exception propagates and nothing is logged.
        boolean result = predicate.evaluate(value);
        logger.log(logLevel, "predicate %s.evaluate(%s): %b", predicate, value, result);
        return result;
    }

}
