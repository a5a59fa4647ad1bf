/*
 * Enumerates four scope settings that carry no data or behaviour.
 */
package net.alvavel.assistant;

public enum ScopeMode {
    NONE,
    JUST_MAIN,
    JUST_SUB,
    BOTH
}
