/*
 * Request carrying fingerprint DTOs in an initially empty list; the caption repeats the class
 * name.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.FingerprintDto

class SetFingerprintsRequest extends Request {
  List<FingerprintDto> fingerprints = []

  void setCaptionname() {
    this.caption = "SetFingerprintsRequest"
  }
}
