/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pelvono.wivi.hid;

class EmptyPlaceholder
{
}
