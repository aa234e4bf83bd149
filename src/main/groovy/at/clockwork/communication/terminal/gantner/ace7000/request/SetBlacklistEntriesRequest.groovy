/*
 * Request carrying blacklist entry DTOs in a list that starts empty, with its caption set to its
 * own class name.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

import at.clockwork.communication.terminal.gantner.ace7000.dto.BlacklistEntryDto

class SetBlacklistEntriesRequest extends Request {
  List<BlacklistEntryDto> blacklistEntries = []

  void setCaptionname() {
    this.caption = "SetBlacklistEntriesRequest"
  }
}
