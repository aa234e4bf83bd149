/*
 * Builds an Identification from a card ID scanned by a Gantner terminal. It picks one of the
 * terminal's identification types, matching the reported card type or else falling back to the
 * first one. It then formats the card ID as a code whose form depends on that type's cwID. It
 * returns null when the terminal, the card ID or any usable type is missing.
 */
package at.clockwork.communication.terminal.gantner.service

import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.IdentificationType
import at.clockwork.communication.terminal.Terminal
import at.clockwork.utility.ToolsService

class GantnerIdentificationService {
  /**
   * @param terminal           the terminal the card was scanned by.
   * @param gantnerCardId      the terminals cardId as string.
   * @param gantnerCardType    the Gantner identification Type.
   * @return an identification relating to the card id.
   */
  public static Identification getIdentification(Terminal terminal, String gantnerIdentificationType, String gantnerCardId, String gantnerCardType) {
    if (!terminal)  return null
    if (!gantnerCardId) return null

    Identification identification = new Identification()

    if ((terminal.identificationTypes?.size() ?: 0) > 0) {
      // find yields null when no type string equals gantnerCardType, which leaves the choice to
      // the fallback below.
      identification.identificationType = terminal.identificationTypes.find {
          IdentificationType type -> return type.type == gantnerCardType
      }
    }
    // fall back to the terminal's first identification type
    if (!identification.identificationType && (terminal.identificationTypes?.size() ?: 0) > 0) {
      identification.identificationType = terminal.identificationTypes.get(0)
    }
    if (!identification.identificationType) return null
    switch (identification.identificationType?.cwID) {
      // Legic codes stay in decimal, while the other branches use Long.toHexString, so a value of
      // 255 becomes "ff" and, after upper-casing, "FF".
      case IdentificationType.LEGIC_GANTNER: // Legic Gantner
        identification.code = Long.toString(ToolsService.newLong(gantnerCardId))
        break
      case [IdentificationType.MIFARE_CLASSIC_UNIQUE, IdentificationType.MIFARE_DESFIRE_UNIQUE]: // MifareClassicUnique / MiFareUnique
        identification.code = Long.toHexString(ToolsService.newLong(gantnerCardId))
        identification.code = identification.code?.toUpperCase()
        break
      default:
        identification.code = Long.toHexString(ToolsService.newLong(gantnerCardId))
        identification.code = identification.code?.toUpperCase()
    }

    return identification
  }
}
