/*
 * Pairs a date with a Keyflex calendar day type in one value holder.
 */
package at.clockwork.communication.terminal.keyflex.component

import at.clockwork.transfer.gwtTransfer.client.enumeration.KeyflexCalendarDayEnum

class KeyflexCommunicationCalender2Date {

  Date date
  KeyflexCalendarDayEnum keyflexCalendarDayEnum
}
