package at.clockwork.utility

/**
 * Writes log lines.
 */
class Log {
    static void printToStdout(Object line) {
        println line
    }
}
