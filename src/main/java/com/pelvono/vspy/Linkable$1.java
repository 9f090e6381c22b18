/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pelvono.vspy;

class Linkable$1
{
}
