package at.clockwork.communication.device

/**
 * A device reached over TCP.
 */
class DeviceTCP extends Device {
    String ip
    int port
}
