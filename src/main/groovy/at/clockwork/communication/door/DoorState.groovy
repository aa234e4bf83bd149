/*
 * Holds one door state as a numeric ID with a text for the state and one for its negation, plus
 * integer constants from 1 to 25.
 */
package at.clockwork.communication.door

class DoorState {

    /**
     * Each constant equals the number in its name, so X25 is 25.
     */
    static final int X1 = 1
    static final int X2 = 2
    static final int X3 = 3
    static final int X4 = 4
    static final int X5 = 5
    static final int X6 = 6
    static final int X7 = 7
    static final int X8 = 8
    static final int X9 = 9
    static final int X10 = 10
    static final int X11 = 11
    static final int X12 = 12
    static final int X13 = 13
    static final int X14 = 14
    static final int X15 = 15
    static final int X16 = 16
    static final int X17 = 17
    static final int X18 = 18
    static final int X19 = 19
    static final int X20 = 20
    static final int X21 = 21
    static final int X22 = 22
    static final int X23 = 23
    static final int X24 = 24
    static final int X25 = 25

    /**
     * Integer rather than int, so the ID stays null until set.
     */
    Integer cwID
    String description
    String negatedDescription
}
