/*
 * The ordinal is the value sent, so reordering the constants swaps the commands.
 */
package tr.gov.dalrolix.manisasehirhastanesi.models.enums;

/**
 * Commands sent to NavigationService by ordinal in the "command" extra.
 */
public enum EServiceCommand {
    START,
    STOP
}
