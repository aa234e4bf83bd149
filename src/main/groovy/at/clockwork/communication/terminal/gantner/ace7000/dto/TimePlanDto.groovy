/*
 * Data holder extending Dto for a named plan keyed by an int tPID, carrying the same int fields as
 * DoorTimePlanDto, each defaulting to zero.
 */
package at.clockwork.communication.terminal.gantner.ace7000.dto

class TimePlanDto extends Dto
{
  int         tPID
  String      name
  int         mO = 0
  int         tU = 0
  int         wE = 0
  int         tH = 0
  int         fR = 0
  int         sA = 0
  int         sU = 0
  int         s0 = 0
  int         s1 = 0
  int         s2 = 0
  int         s3 = 0
  int         s4 = 0
  int         s5 = 0
  int         s6 = 0
  int         s7 = 0
  int         s8 = 0
  int         s9 = 0
}
