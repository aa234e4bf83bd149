package at.clockwork.communication.terminal

/**
 * A card or other identification: its code and its type.
 */
class Identification implements Serializable {
    String code
    IdentificationType identificationType
}
