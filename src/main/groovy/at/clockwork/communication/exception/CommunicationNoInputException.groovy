/*
 * Checked exception for when no input arrives during communication; callers can raise it bare or
 * with a message explaining why.
 */
package at.clockwork.communication.exception

/**
 * Exception which is thrown, when no input is received during communication.
 */
class CommunicationNoInputException extends Exception {
    /**
     * CONSTRUCTOR
     */
    CommunicationNoInputException() {
    }

    /**
     * CONSTRUCTOR
     *
     * @param message message of the exception, why it has been thrown
     */
    CommunicationNoInputException(String message) {
        super(message)
    }
}
