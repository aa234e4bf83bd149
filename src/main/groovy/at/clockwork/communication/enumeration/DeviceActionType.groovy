package at.clockwork.communication.enumeration

/**
 * What the device has to do after an exchange.
 */
enum DeviceActionType {
    RECONNECT
}
