/*
 * Describes an input/output module as a hardware component. Static integer codes name its input
 * pins, input set/not-set events, triggered functions, state flags, relay outputs and webservice
 * and door-feedback events. Instance fields hold its input and output definition maps, the last
 * input state seen, and an on/off flag for each relay.
 */
package at.clockwork.communication.terminal.hardwareComponent

class IO extends HardwareComponent {
    //Inputs
    static int INPUT1PIN = 5
    static int INPUT2PIN = 4
    static int INPUT3PIN = 3
    static int INPUT4PIN = 1
    static int INPUTPOWEROFFPIN = 2
    
    /**
     * These event codes reuse values 1 to 8, which overlap the values of DISABLEANTENNA1 onward,
     * so a code's meaning depends on the list it is read against.
     */
    static int INPUT1SET = 1
    static int INPUT1NOTSET = 2
    static int INPUT2SET = 3
    static int INPUT2NOTSET = 4
    static int INPUT3SET = 5
    static int INPUT3NOTSET = 6
    static int INPUT4SET = 7
    static int INPUT4NOTSET = 8
    
    static int OPENDOOR = 101
    static int OPENENTRANCE = 102
    static int OPENEXIT = 103
    static int GENERALOPEN = 104
    static int ACTIVATE_ALARMSYSTEM = 105
    static int DEACTIVATE_ALARMSYSTEM = 106
    static int FUNCTION_1 = 107
    static int FUNCTION_2 = 108
    
    static int DISABLEANTENNA1 = 1
    static int DISABLEANTENNA2 = 2
    static int DISABLEANTIPASSBACK = 3
    static int ALARMSYSTEM_IS_ACTIVATED = 4
    static int ALARMSYSTEM_IS_DEACTIVATED = 5
    //Outputs
    static int RELAY1 = 101
    static int RELAY2 = 102
    static int RELAY3 = 103
    static int RELAY4 = 104
    static int RELAY5 = 105
    static int RELAY6 = 106
    static int RELAY7 = 107
    static int RELAY8 = 108
    static int RELAY1plus2 = 109
    static int RELAY1plus2plus3plus4 = 110
    
    static int CHANGED_INPUT_STATE_WEBSERVICE = 111
    static int OPEN_DOOR_WEBSERVICE = 112
    static int OPEN_ENTRANCE_WEBSERVICE = 113
    static int OPEN_EXIT_WEBSERVICE = 114
    static int GENERAL_OPEN_WEBSERVICE = 115
    static int ACTIVATE_ALARMSYSTEM_WEBSERVICE = 116
    static int DEACTIVATE_ALARMSYSTEM_WEBSERVICE = 117
    static int DOOR_FEEDBACK_OPEN_DOOR = 118
    static int DOOR_FEEDBACK_OPEN_ENTRANCE = 119
    static int DOOR_FEEDBACK_OPEN_EXIT = 120
    
    List<Map> inputDefinitions = []
    List<Map> outputDefinitions = []
    /**
     * Starts at -1, a value none of the codes above uses.
     */
    Integer lastInputState = -1
    /**
     * Eight relay flags keyed 0 to 7, all off at start.
     */
    Map relaySet = [0: false, 1: false, 2: false, 3: false, 4: false, 5: false, 6: false, 7: false]
}
