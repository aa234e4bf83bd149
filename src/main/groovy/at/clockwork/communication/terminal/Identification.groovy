package at.clockwork.communication.terminal

/**
 * A card or other identification: its id, its code and its type.
 */
class Identification implements Serializable {
    long id
    String code
    IdentificationType identificationType
}
