package at.clockwork.transfer.gwtTransfer.client.enumeration

/**
 * How a person may pass a KeyFlex terminal: by an individual schedule, never, always, or
 * through the office function.
 */
enum KeyFlexPersonAccessScheduleEnum {
    INDIVIDUAL,
    NO_ACCESS,
    GENERAL_ACCESS,
    OFFICE_FUNCTION
}
