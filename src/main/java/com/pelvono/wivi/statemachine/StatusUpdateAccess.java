package com.pelvono.wivi.statemachine;

/**
 * Declares no members.
 */
class StatusUpdateAccess {
}
