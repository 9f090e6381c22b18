/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvono.vspy;

class VehicleSpyCore$1
{
}
