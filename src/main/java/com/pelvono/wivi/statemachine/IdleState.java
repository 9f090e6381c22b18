/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.pelvono.wivi.statemachine;

class IdleState {}
