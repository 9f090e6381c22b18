/*
 * Declares an empty package-private class with no members.
 */
package com.pelvono.wivi.services;

class Placeholder {
}
