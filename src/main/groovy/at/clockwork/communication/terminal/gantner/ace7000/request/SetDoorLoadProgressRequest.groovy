/*
 * Door load progress request: finished defaults to false, and transactionId stays null until it is
 * set.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

class SetDoorLoadProgressRequest extends Request {
  boolean finished = false
  UUID transactionId

  void setCaptionname() {
    this.caption = "SetDoorLoadProgressRequest"
  }
}
