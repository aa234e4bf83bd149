/*
 * Holds one person's identification data for Chiplox communication; the IDs default to zero and
 * the codes to empty strings.
 */
package at.clockwork.communication.terminal.chiplox.component

class ChiploxCommunicationPersonData {
    long id = 0
    long identificationTypeId = 0
    String identificationCode = ''
    String pincode = ''
    List personAccessScheduleList = []
}
