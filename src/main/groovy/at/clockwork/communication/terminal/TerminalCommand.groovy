/*
 * Holds a command string a terminal understands, keyed by a cwId. It also lists the answers
 * expected to it and how many ms to wait for them. The constants give the cwIds, one block per
 * terminal family. A host maps them to command strings and hands the terminal one TerminalCommand
 * per entry, as the KeyFlex and Seccor example files do.
 */
package at.clockwork.communication.terminal

/**
 * A command a terminal understands, with the answers expected to it and how long (ms) to wait
 * for them. The host hands a terminal its commands; the services find them by cwId.
 */
class TerminalCommand implements Serializable {
    /**
     * Seccor command ids run from 301 to 310.
     */
    static final int SECCOR_READ_EVENTS = 301
    static final int SECCOR_REMOVE_CONTENT_OF_DEVICE = 302
    static final int SECCOR_SET_DATE = 303
    static final int SECCOR_SET_NEW_ADDRESS = 304
    static final int SECCOR_SEND_PLANS = 305
    static final int SECCOR_SEND_PERSONS = 306
    static final int SECCOR_REQUEST_READ_EVENTS = 307
    static final int SECCOR_SET_SUMMER_WINTER_TIME = 308
    static final int SECCOR_ADD_PERSON_ACCESS_SCHEDULE = 309
    static final int SECCOR_ADD_IDENTIFICATION = 310
    /**
     * KeyFlex command ids run from 401 to 430.
     */
    static final int KEYFLEX_ACTIVATE_PERMANTENT_SENDING = 401
    static final int KEYFLEX_ADDITIONAL_RELAIS = 402
    static final int KEYFLEX_ADD_IDENTIFICATION = 403
    static final int KEYFLEX_ADD_IDENTIFICATION_WITH_BALANCES = 404
    static final int KEYFLEX_ADD_IDENTIFICATION_WITH_NAME = 405
    static final int KEYFLEX_DEACTIVATE_PERMANTENT_SENDING = 406
    static final int KEYFLEX_GET_ACCESS_STATE = 407
    static final int KEYFLEX_GET_BOOKING = 408
    static final int KEYFLEX_GET_DATE_TIME = 409
    static final int KEYFLEX_GET_FIRST_BOOKING = 410
    static final int KEYFLEX_GET_NEXT_BOOKING_POINTER = 411
    static final int KEYFLEX_INITIALIZE_STORAGE = 412
    static final int KEYFLEX_MAX2_ADD_ACCESS_SCHEDULE = 413
    static final int KEYFLEX_MAX2_REMOVE_ACCESS_SCHEDULES = 414
    static final int KEYFLEX_MAX3_ADD_ACCESS_SCHEDULE = 415
    static final int KEYFLEX_MAX3_REMOVE_ACCESS_SCHEDULES = 416
    static final int KEYFLEX_REMOVE_IDENTIFICATION = 417
    static final int KEYFLEX_REMOVE_PUBLIC_HOLIDAYS = 418
    static final int KEYFLEX_SET_ADDRESS = 419
    static final int KEYFLEX_SET_AMOUNT_OF_DEBIT = 420
    static final int KEYFLEX_SET_BASE_YEAR = 421
    static final int KEYFLEX_SET_CONTROL_DATA1 = 422
    static final int KEYFLEX_SET_CONTROL_DATA2 = 423
    static final int KEYFLEX_SET_DATE_TIME = 424
    static final int KEYFLEX_SET_DURATION_OF_BEEP = 425
    static final int KEYFLEX_SET_NUMBER_OF_IMPULSE = 426
    static final int KEYFLEX_SET_RELAIS = 427
    static final int KEYFLEX_SET_TRANSISTOR_TIME = 428
    static final int KEYFLEX_SET_UNLOCKING_TIME = 429
    static final int KEYFLEX_ADD_PUBLIC_HOLIDAY = 430

    /**
     * Declared long, while the constants are int. Groovy's == compares them by value, so lookups
     * by constant still match.
     */
    long cwId
    String command
    /**
     * The answers expected to this command, empty by default.
     */
    List expectedInputCommands = []
    /**
     * How long to wait for an answer, in ms, 3000 unless set.
     */
    int timeout = 3000
}
