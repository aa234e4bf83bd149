package at.clockwork.transfer.gwtTransfer.client.enumeration

/**
 * How a person may pass a Seccor terminal: by an individual schedule, never, or always.
 */
enum SeccorPersonAccessScheduleEnum {
    INDIVIDUAL,
    NO_ACCESS,
    GENERAL_ACCESS
}
