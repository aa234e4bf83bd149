package at.clockwork.communication.terminal.gantner.ace7000.dto

/**
 * Base class for gantner data objects.
 */
class Dto {
}
