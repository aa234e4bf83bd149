package at.clockwork.transfer.gwtTransfer.client.enumeration

/**
 * How a person may pass a Gantner door: by an individual schedule, never, or always.
 */
enum GantnerPersonAccessScheduleEnum {
    INDIVIDUAL,
    NO_ACCESS,
    GENERAL_ACCESS
}
