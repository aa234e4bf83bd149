package at.clockwork.communication.terminal

/**
 * A command a terminal understands, with the answers expected to it and how long (ms) to wait
 * for them. The host hands a terminal its commands; the services find them by cwId.
 */
class TerminalCommand implements Serializable {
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

    long cwId
    String command
    List expectedInputCommands = []
    int timeout = 3000
}
