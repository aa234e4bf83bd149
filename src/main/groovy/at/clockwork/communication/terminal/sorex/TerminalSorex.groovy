/*
 * Extends Terminal for Sorex devices with three per-instance fields: an AES key string, a
 * no-communication counter and a packet id. It also defines integer codes for auto-answer states
 * and device types, which other classes can read only through static getters.
 */
package at.clockwork.communication.terminal.sorex

import at.clockwork.communication.terminal.Terminal

public class TerminalSorex extends Terminal {

  String aesKey = ''
  /**
   * Starts at 0, and no code in this class changes it.
   */
  int noCommunicationCounter = 0

  //	auto answer
  private static final int AUTO_ANSWER_NOT_ANSWERED = 0        // no answer
  /**
   * The auto-answer codes run from 0 to 5 with no repeats, so each stored state matches exactly
   * one constant.
   */
  private static final int AUTO_ANSWER_ACK_VALID = 1           // 02 00 "\r" on SOREX request with valid data
  private static final int AUTO_ANSWER_ACK_ERROR = 2           // 02 01 "\r" on SOREX request with invalid data
  private static final int AUTO_ANSWER_UNKNOWN_COMMAND = 3     // 02 02 "\r" on SOREX request with unknown command
  private static final int AUTO_ANSWER_EXECUTED = 4            // answer message to SOREX, if executed
  private static final int AUTO_ANSWER_EXECUTED_ERROR = 5      // answer message to SOREX, if error
  //	Gerätetyp
  private static final int DEVICTE_TYPE_BLE = 1
  private static final int DEVICTE_TYPE_RFID = 2
  private static final int DEVICTE_TYPE_PIN = 3

  /**
   * Starts at 0, and no code in this class changes it.
   */
  int packetId = 0

  /**
   * Static getters give read-only access to the private constants, and no setters exist, so other
   * classes cannot change these values.
   */
  static final int getAUTO_ANSWER_NOT_ANSWERED() {
    return AUTO_ANSWER_NOT_ANSWERED
  }

  static final int getAUTO_ANSWER_ACK_VALID() {
    return AUTO_ANSWER_ACK_VALID
  }

  static final int getAUTO_ANSWER_ACK_ERROR() {
    return AUTO_ANSWER_ACK_ERROR
  }

  static final int getAUTO_ANSWER_UNKNOWN_COMMAND() {
    return AUTO_ANSWER_UNKNOWN_COMMAND
  }

  static final int getAUTO_ANSWER_EXECUTED() {
    return AUTO_ANSWER_EXECUTED
  }

  static final int getAUTO_ANSWER_EXECUTED_ERROR() {
    return AUTO_ANSWER_EXECUTED_ERROR
  }

  static final int getDEVICTE_TYPE_BLE() {
    return DEVICTE_TYPE_BLE
  }

  static final int getDEVICTE_TYPE_RFID() {
    return DEVICTE_TYPE_RFID
  }

  static final int getDEVICTE_TYPE_PIN() {
    return DEVICTE_TYPE_PIN
  }
}
