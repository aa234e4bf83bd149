package at.clockwork.communication.enumeration

/**
 * Result type of one exchange with a terminal; REPEAT asks for another attempt.
 */
enum CommunicationInformationType {
    OK, INFO, WARNING, REPEAT, ERROR, FATALERROR
}
