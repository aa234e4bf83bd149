/*
 * Records one door event from a terminal, with card data, a date that defaults to creation time,
 * and its door states.
 */
package at.clockwork.communication.door

import at.clockwork.communication.terminal.Terminal

class DoorStateEvent implements Serializable {
    String data = ''
    Terminal terminal
    Date date = new Date()
    String kartennummer
    int kartenversion
    Integer updateCounter = 0
    Date dateCreated
    Date lastUpdated
    Boolean deleted = false

    List<DoorState> doorStates = []

    void addToDoorStates(DoorState doorState)
    {
        // The += builds a new list with the state appended and reassigns the field.
        doorStates += doorState
    }
}
