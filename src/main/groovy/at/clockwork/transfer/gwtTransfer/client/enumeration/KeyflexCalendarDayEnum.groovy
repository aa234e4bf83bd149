package at.clockwork.transfer.gwtTransfer.client.enumeration

/**
 * The special day kinds that a calendar date of a KeyFlex terminal can be.
 */
enum KeyflexCalendarDayEnum {
    SPECIAL_DAY_1,
    SPECIAL_DAY_2,
    SPECIAL_DAY_3,
    SPECIAL_DAY_4,
    SPECIAL_DAY_5
}
